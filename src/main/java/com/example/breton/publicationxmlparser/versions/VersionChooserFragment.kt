/*
 * A dialog that lists publication versions by projectName and reports the one tapped to
 * versionChooserListener. Create it through newInstance, which puts the list under "versions";
 * onCreateDialog reads it back from there.
 */
package com.example.breton.publicationxmlparser.versions

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.example.breton.publicationxmlparser.R

class VersionChooserFragment : DialogFragment() {


    interface VersionChooserListener{
        fun versionChosen(publicationVersion: PublicationVersion)
    }

    var versionChooserListener: VersionChooserListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was built without newInstance, because arguments or the list
        // would be null.
        val versions = arguments!!.getParcelableArrayList<PublicationVersion>("versions")
        // Labels are built in list order, so item index i maps to versions[i].
        val versionsStr = Array<CharSequence>(versions!!.count(), {
            versions[it].projectName
        })

        val builder = AlertDialog.Builder(activity)

        // The dialog cannot be cancelled, so it stays open until the user picks an item; if no
        // listener is set, the pick is dropped.
        builder
                .setTitle(R.string.choose_version)
                .setCancelable(false)
                .setItems(versionsStr) { _: DialogInterface, i: Int ->
                    versionChooserListener?.versionChosen(versions[i])
                }

        return builder.create()
    }


    companion object {
        fun newInstance(versions: List<PublicationVersion>): VersionChooserFragment{
            val fragment = VersionChooserFragment()
            val args = Bundle()
            // Copied into an ArrayList because a Bundle stores Parcelable lists only in that form.
            args.putParcelableArrayList("versions", ArrayList<PublicationVersion>(versions))
            fragment.arguments = args
            return fragment
        }
    }
}
