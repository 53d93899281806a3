/*
 * Describes one table-of-contents entry: its title, description, page within the section, and
 * whether to show its thumbnail and title. It writes and reads these five fields to and from a
 * Parcel.
 */
package com.example.breton.publicationxmlparser.viewer.models.tableOfContents

import android.os.Parcel
import android.os.Parcelable

class TableOfContentsEntry() : Parcelable {
    var title: String = ""
    var description: String = ""
    var pageInSection: Int = 0
    var isShowingThumbnail: Boolean = false
    var isShowingTitle: Boolean = false

    /**
     * Reads in the order writeToParcel writes: page, thumbnail flag, title flag, title, then
     * description. Reordering either method alone misreads every field that follows.
     */
    private constructor(parcel: Parcel) : this() {
        pageInSection = parcel.readInt()
        // The non-null cast relies on writeValue having stored a non-null Boolean here, and it
        // throws if the parcel holds anything else at this point.
        isShowingThumbnail = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        isShowingTitle = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        title = parcel.readString()
        description = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(pageInSection)
        dest.writeValue(isShowingThumbnail)
        dest.writeValue(isShowingTitle)
        dest.writeString(title)
        dest.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TableOfContentsEntry> = object : Parcelable.Creator<TableOfContentsEntry> {
            override fun createFromParcel(source: Parcel): TableOfContentsEntry {
                return TableOfContentsEntry(source)
            }

            override fun newArray(size: Int): Array<TableOfContentsEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
