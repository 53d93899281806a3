package com.example.breton.publicationxmlparser.viewer.models.publication

import android.os.Parcel
import android.os.Parcelable
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset

/**
 * Publication data transfer object.
 */
class OVPublication() : Parcelable {

    /** The publication name.  */
    var name = ""
    /** The date of publication. */
    var pubDate = ""
    /** The name of the publisher for the publication.  */
    var publisher = ""
    /** The Mirado version of the publication. */
    var miradoVersion = "1"
    /** The save type of the publication.  */
    var saveType = ""
    /** The reading direction for the publication if left to right.  */
    var leftToRightReading = true
    /** Are page names numeric for the publication. */
    var numericPageNames = true
    /** The path to the publication package on device.  */
    var pathToPubFolder = ""
    /** The list of sections in the publication. */
    var sections: List<OVSection> = emptyList()
    /** The assets of the publication by key.  */
    var assetMap: MutableMap<String, OVAsset> = linkedMapOf()
    /** The IOCP value of the publication. */
    var iocp: String = ""
    /** The GUID value of the publication.  */
    var guid = ""
    /** Is saving enabled for the publication. */
    var allowUserToSave = false
    /** Is magnifier enabled for the publication. */
    var magnifierEnabled = false
    /** Is email sharing enabled for the publication. */
    var enableEmailSharing = false

    /**
     * Reads must follow the writeToParcel order exactly; note that allowUserToSave sits between
     * miradoVersion and saveType. assetMap is not parceled, so an unparceled copy starts with an
     * empty map.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        pubDate = parcel.readString()
        publisher = parcel.readString()
        miradoVersion = parcel.readString()
        // Each boolean travels as one byte, 1 for true and 0 for false. Any nonzero byte reads
        // back as true.
        allowUserToSave = parcel.readByte() != 0.toByte()
        saveType = parcel.readString()
        leftToRightReading = parcel.readByte() != 0.toByte()
        magnifierEnabled = parcel.readByte() != 0.toByte()
        numericPageNames = parcel.readByte() != 0.toByte()
        enableEmailSharing = parcel.readByte() != 0.toByte()
        pathToPubFolder = parcel.readString()
        sections = parcel.createTypedArrayList(OVSection.CREATOR)
        iocp = parcel.readString()
        guid = parcel.readString()
    }

    /**
     * Adding, removing or reordering a field here changes the layout the constructor reads, so
     * update both sides together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(pubDate)
        parcel.writeString(publisher)
        parcel.writeString(miradoVersion)
        parcel.writeByte(if (allowUserToSave) 1 else 0)
        parcel.writeString(saveType)
        parcel.writeByte(if (leftToRightReading) 1 else 0)
        parcel.writeByte(if (magnifierEnabled) 1 else 0)
        parcel.writeByte(if (numericPageNames) 1 else 0)
        parcel.writeByte(if (enableEmailSharing) 1 else 0)
        parcel.writeString(pathToPubFolder)
        parcel.writeTypedList(sections)
        parcel.writeString(iocp)
        parcel.writeString(guid)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<OVPublication> {
        override fun createFromParcel(parcel: Parcel): OVPublication {
            return OVPublication(parcel)
        }

        override fun newArray(size: Int): Array<OVPublication?> {
            return arrayOfNulls(size)
        }
    }

}
