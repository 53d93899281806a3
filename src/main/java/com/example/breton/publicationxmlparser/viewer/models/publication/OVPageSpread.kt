package com.example.breton.publicationxmlparser.viewer.models.publication

import android.os.Parcel
import android.os.Parcelable

/**
 * Specialized page data transfer object used to represent two pages
 * that are shown side by side.
 */
class OVPageSpread() : Parcelable {

    /** The left page of the spread. */
    var left: OVPage? = null
    /** The right page of the spread. */
    var right: OVPage? = null

    /**
     * Either side may be null, for example a lone page. writeParcelable records the null and
     * readParcelable returns it, so the left-then-right order must match writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        left = parcel.readParcelable(OVPage::class.java.classLoader)
        right = parcel.readParcelable(OVPage::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(left, flags)
        parcel.writeParcelable(right, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<OVPageSpread> {
        override fun createFromParcel(parcel: Parcel): OVPageSpread {
            return OVPageSpread(parcel)
        }

        override fun newArray(size: Int): Array<OVPageSpread?> {
            return arrayOfNulls(size)
        }
    }
}
