package com.example.breton.publicationxmlparser.viewer.models.publication

import android.os.Parcel
import android.os.Parcelable

/**
 * The thumbnail of a source page: the `<thumbnail>` element of index.xml. name is the file name
 * given there; path is the absolute path the parser builds from the publication folder, the
 * source page's name and this name.
 */
class OVThumbnail() : Parcelable {

    var name: String = ""
    var width: Int = 0
    var height: Int = 0
    var path: String = ""

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private constructor(parcel: Parcel) : this() {
        name = parcel.readString() ?: ""
        width = parcel.readInt()
        height = parcel.readInt()
        path = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeString(path)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OVThumbnail> = object : Parcelable.Creator<OVThumbnail> {
            override fun createFromParcel(source: Parcel): OVThumbnail = OVThumbnail(source)

            override fun newArray(size: Int): Array<OVThumbnail?> = arrayOfNulls(size)
        }
    }
}
