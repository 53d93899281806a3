/*
 * Holds one section of a publication: its pages and page spreads, reading direction, first-page
 * placement and an optional table of contents. Android can parcel it between components, but only
 * the scalar fields and the table of contents go through the parcel.
 */
package com.example.breton.publicationxmlparser.viewer.models.publication

import android.os.Parcel
import android.os.Parcelable
import com.example.breton.publicationxmlparser.viewer.models.tableOfContents.TableOfContents

class OVSection() : Parcelable {
    var name: String = "All Pages"
    /**
     * writeToParcel does not write this list or pageSpreads, so a section rebuilt from a Parcel
     * starts with both empty.
     */
    var pages: MutableList<OVPage> = mutableListOf()
    var pageSpreads: MutableList<OVPageSpread> = mutableListOf()
    var leftToRightReading : Boolean = true
    var iocp: String = ""

    var firstPageSide: String? = null
    var id: String? = null
    var showLastPageInFirstSpread : Boolean? = null
    var positionOfFirstPage : Int = 0
    var tableOfContents : TableOfContents? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to either order
     * must be mirrored in the other or every later field is misread.
     */
    constructor(parcel: Parcel) : this() {
        firstPageSide = parcel.readString()
        id = parcel.readString()
        // readValue pairs with writeValue, so a null flag comes back as null instead of false.
        showLastPageInFirstSpread = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        positionOfFirstPage = parcel.readInt()
        name = parcel.readString()
        tableOfContents = parcel.readParcelable(TableOfContents::class.java.classLoader)
        // Any non-zero byte reads as true, matching the 1 or 0 that writeToParcel writes.
        leftToRightReading = parcel.readByte() != 0.toByte()
        iocp = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstPageSide)
        parcel.writeString(id)
        parcel.writeValue(showLastPageInFirstSpread)
        parcel.writeInt(positionOfFirstPage)
        parcel.writeString(name)
        parcel.writeParcelable(tableOfContents, flags)
        parcel.writeByte(if (leftToRightReading) 1 else 0)
        parcel.writeString(iocp)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OVSection> = object : Parcelable.Creator<OVSection> {
            override fun createFromParcel(source: Parcel): OVSection {
                return OVSection(source)
            }

            override fun newArray(size: Int): Array<OVSection?> {
                return arrayOfNulls(size)
            }
        }
    }
}
