/*
 * Carries a setting's id and display description between the list, the detail activity and this
 * fragment as a Parcelable extra or argument.
 */
package com.example.breton.publicationxmlparser.settings

import android.os.Parcel
import android.os.Parcelable

data class SettingModel(
    val id: String,
    val description: String
) : Parcelable {
    /**
     * Fields are read in the same order writeToParcel writes them; the !! throws if either read
     * string is null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SettingModel> {
        override fun createFromParcel(parcel: Parcel): SettingModel {
            return SettingModel(parcel)
        }

        override fun newArray(size: Int): Array<SettingModel?> {
            return arrayOfNulls(size)
        }
    }
}
