package com.example.breton.publicationxmlparser.viewer.models.publication

import android.os.Parcel
import android.os.Parcelable
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import java.io.File

/**
 * Publication page data transfer object.
 */
class OVPage(): Parcelable {

    /** Page unique id.  */
    var id: String = ""
    /** The name of the page as displayed to the user. */
    var displayName: String = ""
    /** The various content for the page, including media, audio, video etc.  */
    var markups: List<OVMarkup> = arrayListOf()
    /** The GUID value of the publication the page is part of.  */
    var pubGuid = ""
    /** The complete absolute path to the publication folder.  */
    var pathToPubFolder = ""
    /** The component path of the page.  */
    var componentPath = ""
    /** Flag indicating if page contains media elements (including audio and video).  */
    val hasMediaMarkups by lazy { markups.any { it.asset?.isVideo == true || it.asset?.isAudio == true } }
    /** The page number relative to the publication.  */
    var pageInPub: Int = 0
    /** The page number relative to the section the page is part of.  */
    var pageInSection: Int = 0
    /** The source of the page image files such as thumbnails and JPEG.  */
    var sourcePage: OVSourcePage? = null

    /**
     * Parcel fields are positional, so this read order must match writeToParcel field for field.
     * hasMediaMarkups is not stored; it is computed from the restored markups on first access.
     */
    private constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        pageInPub = parcel.readInt()
        pageInSection = parcel.readInt()
        displayName = parcel.readString()
        sourcePage = parcel.readParcelable(OVSourcePage::class.java.classLoader)
        // Elements are rebuilt with OVMarkup.CREATOR, which pairs with the writeTypedList call on
        // the write side.
        markups = parcel.createTypedArrayList(OVMarkup.CREATOR)
        pubGuid = parcel.readString()
        pathToPubFolder = parcel.readString()
        componentPath = parcel.readString()
    }

    /** Retrieve the hires jpeg for this page. */
    val hiresJpegFile: File get() {
        // Throws NullPointerException when sourcePage is unset. The image lives in
        // pathToPubFolder/<sourcePage name>/.
        val fileDir = File(this.pathToPubFolder, this.sourcePage!!.name)
        var name = this.sourcePage!!.jpg.name
        // Every ".jpg" occurrence is replaced, case-sensitively, so "p12.jpg" becomes
        // "p12_HIRES.jpg". A name without ".jpg" comes back unchanged.
        name = name.replace(".jpg", "_HIRES.jpg")
        return File(fileDir, name)
    }

    /** Retrieve the preview jpeg for this page. */
    val previewJpegFile: File get() {
        val fileDir = File(this.pathToPubFolder, this.sourcePage!!.name)
        var name = this.sourcePage!!.jpg.name
        name = name.replace(".jpg", "_PREVIEW.jpg")
        return File(fileDir, name)
    }

    /** Retrieve the thumbnail file for this page. */
    val thumbnailFile: File get() {
        // Unlike the JPEG variants, this path is used as given and is not resolved against
        // pathToPubFolder.
        return File(this.sourcePage!!.thumbnail.path)
    }

    /** Retrieve the spread jpeg for this page. */
    val spreadJpegFile: File get() {
        val fileDir = File(this.pathToPubFolder, this.sourcePage!!.name)
        var name = this.sourcePage!!.jpg.name
        name = name.replace(".jpg", "_SPREAD.jpg")
        return File(fileDir, name)
    }

    /** Retrieve the preview spread jpeg for this page. */
    val spreadPreviewJpegFile: File get() {
        val fileDir = File(this.pathToPubFolder, this.sourcePage!!.name)
        var name = this.sourcePage!!.jpg.name
        name = name.replace(".jpg", "_SPREAD_PREVIEW.jpg")
        return File(fileDir, name)
    }

    /**
     * This write order defines the parcel layout that the private constructor reads, so change
     * both together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeInt(pageInPub)
        writeInt(pageInSection)
        writeString(displayName)
        writeParcelable(sourcePage, flags)
        writeTypedList(markups)
        writeString(pubGuid)
        writeString(pathToPubFolder)
        writeString(componentPath)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OVPage> = object : Parcelable.Creator<OVPage> {

            override fun createFromParcel(source: Parcel): OVPage = OVPage(source)

            override fun newArray(size: Int): Array<OVPage?> = arrayOfNulls(size)

        }
    }

}
