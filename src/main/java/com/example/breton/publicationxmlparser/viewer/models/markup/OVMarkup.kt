/*
 * Holds one markup's on-page rectangle, display mode, playback flags and per-device HTML paths,
 * and turns it into an Android Parcel and back so it can be passed between components.
 * writeToParcel and the Parcel constructor are two halves of one format: they must write and read
 * the same fields, in the same order and with the same Parcel calls. CREATOR rebuilds an instance
 * by calling that constructor. The nested asset and page travel inside the same Parcel.
 */
package com.example.breton.publicationxmlparser.viewer.models.markup

import android.graphics.Point
import android.os.Parcel
import android.os.Parcelable
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage

class OVMarkup : Parcelable {
    /**
     * Playback state kept beside the settings and carried through the Parcel, so a rebuilt copy
     * keeps whether autoplay already ran.
     */
    var autoplayPlayed: Boolean = false

    var id: String = ""
    var asset: OVAsset? = null
    /**
     * Used as is unless a caller assigns another display mode.
     */
    var displayAs: String = "POPUP"
    var x: Int = 0
    var y: Int = 0
    var width: Int = 0
    var height: Int = 0
    var autoplay: Boolean = false
    var autoplayOnce = false
    var fullscreen = false
    var looping = false
    var hidden = false
    var multiPagePlay = false
    var forceWatchDurationInSeconds: Int = 0
    var defaultRelativeHtmlFilePath: String = ""
    var tabletLandscapeRelativeHtmlFilePath: String = ""
    var tabletPortraitRelativeHtmlFilePath: String = ""
    var phoneLandscapeRelativeHtmlFilePath: String = ""
    var phonePortraitRelativeHtmlFilePath: String = ""
    var desktopRelativeHtmlFilePath: String = ""
    var slideShowClickAssetRef: String = ""
    var polygonPointList: List<Point> = emptyList()

    var ovPage: OVPage? = null

    constructor() {
        // Replaces the initial empty list with a fresh ArrayList for each instance made this way.
        polygonPointList = ArrayList()
    }

    /**
     * Reads fields strictly in the order writeToParcel wrote them; reading one out of step would
     * shift every later value. The !! on strings holds because every String field is non-null, so
     * writeString never wrote a null.
     */
    protected constructor(parcel: Parcel) {
        // writeValue stored the Boolean with a type tag, so readValue returns a boxed Boolean that
        // is cast back.
        autoplayPlayed = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        id = parcel.readString()!!
        asset = parcel.readParcelable<OVAsset>(OVAsset::class.java.classLoader)
        displayAs = parcel.readString()!!
        x = parcel.readInt()
        y = parcel.readInt()
        width = parcel.readInt()
        height = parcel.readInt()
        autoplay = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        autoplayOnce = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        fullscreen = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        looping = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        hidden = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        multiPagePlay = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        forceWatchDurationInSeconds = parcel.readInt()
        defaultRelativeHtmlFilePath = parcel.readString()!!
        tabletLandscapeRelativeHtmlFilePath = parcel.readString()!!
        tabletPortraitRelativeHtmlFilePath = parcel.readString()!!
        phoneLandscapeRelativeHtmlFilePath = parcel.readString()!!
        phonePortraitRelativeHtmlFilePath = parcel.readString()!!
        desktopRelativeHtmlFilePath = parcel.readString()!!
        slideShowClickAssetRef = parcel.readString()!!
        // Pairs with writeTypedList, which writes Points without class names, so Point.CREATOR
        // must be given here.
        polygonPointList = parcel.createTypedArrayList(Point.CREATOR)!!
        // asset and ovPage may be null; writeParcelable writes a null marker and readParcelable
        // then returns null.
        ovPage = parcel.readParcelable<OVPage>(OVPage::class.java.classLoader)
    }

    fun isAutoplay() : Boolean{
        return autoplay
    }

    /**
     * Zero means the Parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Any field added here needs a matching read at the same position in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(autoplayPlayed)
        dest.writeString(id)
        dest.writeParcelable(asset, flags)
        dest.writeString(displayAs)
        dest.writeInt(x)
        dest.writeInt(y)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeValue(autoplay)
        dest.writeValue(autoplayOnce)
        dest.writeValue(fullscreen)
        dest.writeValue(looping)
        dest.writeValue(hidden)
        dest.writeValue(multiPagePlay)
        dest.writeInt(forceWatchDurationInSeconds)
        dest.writeString(defaultRelativeHtmlFilePath)
        dest.writeString(tabletLandscapeRelativeHtmlFilePath)
        dest.writeString(tabletPortraitRelativeHtmlFilePath)
        dest.writeString(phoneLandscapeRelativeHtmlFilePath)
        dest.writeString(phonePortraitRelativeHtmlFilePath)
        dest.writeString(desktopRelativeHtmlFilePath)
        dest.writeString(slideShowClickAssetRef)
        dest.writeTypedList(polygonPointList)
        dest.writeParcelable(ovPage, flags)
    }

    companion object {

        // Exposed as a public static field so the Android Parcel framework can find it by reflection
        @JvmField
        val CREATOR: Parcelable.Creator<OVMarkup> = object : Parcelable.Creator<OVMarkup> {
            override fun createFromParcel(source: Parcel): OVMarkup {
                return OVMarkup(source)
            }

            // Array slots start as null for the framework to fill.
            override fun newArray(size: Int): Array<OVMarkup?> {
                return arrayOfNulls(size)
            }
        }
    }
}
