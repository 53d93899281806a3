/*
 * Holds one markup asset read from a publication: its type, display size and mode, and slideshow
 * settings, with boolean helpers that classify it by type string and file name. It is Parcelable,
 * so the parcel constructor must read fields in exactly the order writeToParcel writes them.
 * getHtmlFilePath picks the HTML file of an unpacked bundle to show. It tries the OVMarkup paths
 * for the current device and orientation, then the default path, then conventional file names,
 * then any conventionally named file in the directory.
 */
package com.example.breton.publicationxmlparser.viewer.models.markup

import android.os.Parcel
import android.os.Parcelable
import com.example.breton.publicationxmlparser.util.ext
import java.io.File

class OVAsset() : Parcelable {

    var id = ""
    var name = ""
    var type = ""
    var value = ""

    var displayHeight = 0
    var displayWidth = 0
    var displayAs = "OVERLAY"

    /**
     * Carried across the parcel round trip as a string list, read back with createStringArrayList.
     */
    private var files = emptyList<String>()
    var iPadFile = ""
    var onDemand = false

    var slideShowEffect = ""
    var slideShowDirection = ""
    var slideShowTransitionDuration = 0f
    var slideShowVisibleTime = 0f

    var slideShowColor = 0

    var isSlideShowFullScreen = false
    var isSlideShowPlayOnce = false
    var isSlideShowNoWeb = false
    var isSlideShowIsPremium = false
    var isSlideShowFullScreenOnly = false

    var slideShowItems : Array<OVSlideShowItem> = emptyArray()

    /**
     * url and goto must match case exactly, while e-mail is compared ignoring case; a slideshow
     * counts only when it is also full-screen-only.
     */
    val isSimple: Boolean get() {
        return type == TYPE_URL || type == TYPE_GOTO || type.equals(TYPE_EMAIL, true) ||
                (isSlideshow && isSlideShowFullScreenOnly)
    }

    private fun isMedia() : Boolean {
        return type.equals(TYPE_MEDIA, true)
    }

    /**
     * The extension test is a case-sensitive substring match anywhere in name, so "clip.MP4" is
     * not a video while "a.mp4.txt" is.
     */
    val isVideo: Boolean get() {
        return isMedia() && (name.contains(".mp4") || name.contains(".m4v"))
    }

    val isImage: Boolean get() {
        return isMedia() && (name.contains(".png") || name.contains(".jpg"))
    }

    val isAudio: Boolean get() {
        return type.equals(TYPE_AUDIO, true)
    }

    val isSlideshow: Boolean get() {
        return type.equals(TYPE_SLIDESHOW, true)
    }

    val isHtmlBundle: Boolean get() {
        return type.equals(TYPE_HTML, true)
    }

    /**
     * Each read must match the type and position of the matching write in writeToParcel; inserting
     * or reordering one field shifts every later read. Booleans are single bytes where any nonzero
     * value means true.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
        type = parcel.readString()
        value = parcel.readString()

        displayHeight = parcel.readInt()
        displayWidth = parcel.readInt()
        displayAs = parcel.readString()

        files = parcel.createStringArrayList()
        iPadFile = parcel.readString()
        onDemand = (parcel.readByte() != 0x00.toByte())

        slideShowEffect = parcel.readString()
        slideShowDirection = parcel.readString()
        slideShowTransitionDuration = parcel.readFloat()
        slideShowVisibleTime = parcel.readFloat()

        slideShowColor = parcel.readInt()

        isSlideShowFullScreen = parcel.readByte() != 0x00.toByte()
        isSlideShowPlayOnce = parcel.readByte() != 0x00.toByte()
        isSlideShowNoWeb = parcel.readByte() != 0x00.toByte()
        isSlideShowIsPremium = parcel.readByte() != 0x00.toByte()
        isSlideShowFullScreenOnly = parcel.readByte() != 0x00.toByte()

        slideShowItems = parcel.createTypedArray(OVSlideShowItem.CREATOR)
    }

    /**
     * Returns the first candidate that exists on disk, or null when nothing matches.
     */
    fun getHtmlFilePath(
        bundlePath: File,
        ovMarkup: OVMarkup,
        inLandscape: Boolean,
        isPhone: Boolean
    ): File? {
        if (isPhone) {
            // If the landscape path is blank, the else branch tries the portrait path even in
            // landscape. If the landscape path is set but its file is missing, portrait is skipped
            // and the search goes straight to the default path.
            if (inLandscape && !ovMarkup.phoneLandscapeRelativeHtmlFilePath.isBlank()) {
                val file = File(bundlePath, ovMarkup.phoneLandscapeRelativeHtmlFilePath)
                if (file.exists()) return file
            } else if (!ovMarkup.phonePortraitRelativeHtmlFilePath.isBlank()) {
                val file = File(bundlePath, ovMarkup.phonePortraitRelativeHtmlFilePath)
                if (file.exists()) return file
            }
        } else {
            if (inLandscape && !ovMarkup.tabletLandscapeRelativeHtmlFilePath.isBlank()) {
                val file = File(bundlePath, ovMarkup.tabletLandscapeRelativeHtmlFilePath)
                if (file.exists()) return file
            } else if (!ovMarkup.tabletPortraitRelativeHtmlFilePath.isBlank()) {
                val file = File(bundlePath, ovMarkup.tabletPortraitRelativeHtmlFilePath)
                if (file.exists()) return file
            }
        }
        // Reached by both device branches whenever their specific path was blank or its file did
        // not exist.
        if (!ovMarkup.defaultRelativeHtmlFilePath.isBlank()) {
            val file = File(bundlePath, ovMarkup.defaultRelativeHtmlFilePath)
            if (file.exists()) return file
        }

        // Each base name is tried as .html before .htm. For a tablet in portrait: tablet-portrait,
        // tablet, portrait, default, index.
        for (baseName in makeHTMLFileNamePriorityArray(isPhone, inLandscape)) {
            var file: File = File(bundlePath, "$baseName.html")
            if (file.exists()) return file
            file = File(bundlePath, "$baseName.htm")
            if (file.exists()) return file
        }

        // Last resort: any conventionally named HTML file in the bundle
        bundlePath.listFiles()?.forEach {  file ->
            if (isInNamingConvention(file) && file.ext().contains("htm")) {
                // listFiles returns null when bundlePath is not a readable directory, which skips
                // this loop. Otherwise the first match in listing order wins, and that order is
                // not specified.
                return file
            }
        }
        return null
    }

    private fun isInNamingConvention(file: File): Boolean {
        // Keeps the last non-empty segment after splitting on "/", so "bundle/Index.HTML" yields
        // "Index.HTML", which matches because every comparison below ignores case.
        val fileName: String = file.path.split("/").dropLastWhile { it.isEmpty() }.last()

        return fileName.equals("tablet-landscape.html", true)
                || fileName.equals("tablet-landscape.htm", true)
                || fileName.equals("tablet-portrait.html", true)
                || fileName.equals("tablet-portrait.htm", true)
                || fileName.equals("tablet.html", true)
                || fileName.equals("tablet.htm", true)
                || fileName.equals("phone-landscape.html", true)
                || fileName.equals("phone-landscape.htm", true)
                || fileName.equals("phone-portrait.html", true)
                || fileName.equals("phone-portrait.htm", true)
                || fileName.equals("phone.html", true)
                || fileName.equals("phone.htm", true)
                || fileName.equals("landscape.html", true)
                || fileName.equals("landscape.htm", true)
                || fileName.equals("portrait.html", true)
                || fileName.equals("portrait.htm", true)
                || fileName.equals("default.html", true)
                || fileName.equals("default.htm", true)
                || fileName.equals("index.html", true)
                || fileName.equals("index.htm", true)
    }

    /**
     * Orders names from most to least specific. For phone and landscape it gives phone-landscape,
     * phone, landscape, default, index.
     */
    private fun makeHTMLFileNamePriorityArray(isPhone: Boolean, isLandscape: Boolean): Array<String> {
        val device = if (isPhone) "phone" else "tablet"
        val orientation = if (isLandscape) "landscape" else "portrait"
        return arrayOf(
            "$device-$orientation",
            device,
            orientation,
            "default",
            "index"
        )
    }

    /**
     * Writes must stay in the same order and types as the parcel constructor reads them; booleans
     * go out as one byte, 0x01 or 0x00.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeString(value)

        parcel.writeInt(displayHeight)
        parcel.writeInt(displayWidth)
        parcel.writeString(displayAs)

        parcel.writeStringList(files)
        parcel.writeString(iPadFile)
        parcel.writeByte((if (onDemand) 0x01 else 0x00).toByte())

        parcel.writeString(slideShowEffect)
        parcel.writeString(slideShowDirection)
        parcel.writeFloat(slideShowTransitionDuration)
        parcel.writeFloat(slideShowVisibleTime)

        parcel.writeInt(slideShowColor)
        parcel.writeByte((if (isSlideShowFullScreen) 0x01 else 0x00).toByte())
        parcel.writeByte((if (isSlideShowPlayOnce) 0x01 else 0x00).toByte())
        parcel.writeByte((if (isSlideShowNoWeb) 0x01 else 0x00).toByte())
        parcel.writeByte((if (isSlideShowIsPremium) 0x01 else 0x00).toByte())
        parcel.writeByte((if (isSlideShowFullScreenOnly) 0x01 else 0x00).toByte())

        // Read back with createTypedArray using OVSlideShowItem.CREATOR, so each item must itself
        // be Parcelable.
        parcel.writeTypedArray(slideShowItems, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds it as the Parcelable creator; it also holds the type strings
     * compared against type.
     */
    companion object CREATOR : Parcelable.Creator<OVAsset> {
        override fun createFromParcel(parcel: Parcel): OVAsset {
            return OVAsset(parcel)
        }

        override fun newArray(size: Int): Array<OVAsset?> {
            return arrayOfNulls(size)
        }

        /**
         * isSimple compares TYPE_URL and TYPE_GOTO exactly. The other constants are compared
         * ignoring case.
         */
        val TYPE_URL = "url"
        val TYPE_GOTO = "goto"
        val TYPE_EMAIL = "e-mail"
        val TYPE_SLIDESHOW = "slide-show"
        val TYPE_HTML = "html-bundle"
        val TYPE_AUDIO = "audio"
        val TYPE_MEDIA = "media"
    }

}
