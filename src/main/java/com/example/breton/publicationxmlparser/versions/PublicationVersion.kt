/*
 * A Parcelable record of one publication version, so lists of versions can be put in a Bundle. The
 * parcel constructor reads fields in exactly the order writeToParcel writes them. The three
 * lateinit strings must all be set before writeToParcel, or it throws.
 */
package com.example.breton.publicationxmlparser.versions

import android.os.Parcel
import android.os.Parcelable

class PublicationVersion() :
        Parcelable {
    lateinit var projectName: String
    lateinit var fileName: String
    lateinit var originalFileName: String
    /**
     * Nullable; writeValue and readValue keep null, true and false apart across a parcel.
     */
    var enabled: Boolean? = null

    constructor(parcel: Parcel) : this() {
        projectName = parcel.readString()
        fileName = parcel.readString()
        originalFileName = parcel.readString()
        enabled = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(projectName)
        parcel.writeString(fileName)
        parcel.writeString(originalFileName)
        parcel.writeValue(enabled)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PublicationVersion> {
        override fun createFromParcel(parcel: Parcel): PublicationVersion {
            return PublicationVersion(parcel)
        }

        override fun newArray(size: Int): Array<PublicationVersion?> {
            return arrayOfNulls(size)
        }

        /**
         * Builds a fixed, enabled entry named "index" that points at index.xml.
         */
        fun makeIndexVersion(): PublicationVersion {
            val indexVersion = PublicationVersion()
            indexVersion.projectName = "index"
            indexVersion.fileName = "index.xml"
            indexVersion.originalFileName = "index.xml"
            indexVersion.enabled = true
            return indexVersion
        }
    }


}
