package com.example.breton.publicationxmlparser.viewer.models.publication

import android.os.Parcel
import android.os.Parcelable

/**
 * The page image of a source page: the `<jpg>` element of index.xml. width and height are the
 * nominal page size that markup coordinates refer to; name is the file name, from which
 * OVPage derives the _HIRES, _PREVIEW, _SPREAD and _SPREAD_PREVIEW file names.
 */
class OVJpg() : Parcelable {

    var name: String = ""
    var width: Int = 0
    var height: Int = 0

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private constructor(parcel: Parcel) : this() {
        name = parcel.readString() ?: ""
        width = parcel.readInt()
        height = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeInt(width)
        dest.writeInt(height)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OVJpg> = object : Parcelable.Creator<OVJpg> {
            override fun createFromParcel(source: Parcel): OVJpg = OVJpg(source)

            override fun newArray(size: Int): Array<OVJpg?> = arrayOfNulls(size)
        }
    }
}
