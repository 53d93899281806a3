/*
 * Holds the list of table-of-contents entries and an optional tint setting, and parcels them so
 * the whole table can travel inside an OVSection.
 */
package com.example.breton.publicationxmlparser.viewer.models.tableOfContents

import android.os.Parcel
import android.os.Parcelable

class TableOfContents() : Parcelable {
    var entryList: MutableList<TableOfContentsEntry>? = ArrayList()
    var usingTintColor: Boolean? = null
    var tintColor: Int = 0

    private constructor(parcel: Parcel) : this() {
            // writeValue and readValue keep a null usingTintColor as null across the round trip.
            usingTintColor = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
            tintColor = parcel.readInt()
            // A fresh ArrayList is created and readList fills it, rebuilding each entry through
            // TableOfContentsEntry's CREATOR, which it finds with the given class loader.
            entryList = ArrayList()
            parcel.readList(entryList as MutableList<Any?>, TableOfContentsEntry::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(usingTintColor)
        dest.writeInt(tintColor)
        // Must stay after tintColor, because the constructor reads the list last.
        dest.writeList(entryList as List<Any?>?)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TableOfContents> = object : Parcelable.Creator<TableOfContents> {
            override fun createFromParcel(source: Parcel): TableOfContents {
                return TableOfContents(source)
            }

            override fun newArray(size: Int): Array<TableOfContents?> {
                return arrayOfNulls(size)
            }
        }
    }
}
