/*
 * Asks the user whether to allow auto-download. Either button saves the answer in
 * allowAutoDownload and sets didAskAboutAutoDownload to true.
 */
package com.example.breton.publicationxmlparser.autodownload

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.StorefrontPrefs

class AutoDownloadConfirmDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.autoDownloadDialog_title)
        // Closing the dialog without a button, for example by pressing back, runs neither handler,
        // so both preferences keep their earlier values.
        builder.setMessage(getString(R.string.autoDownloadDialog_message))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                StorefrontPrefs.allowAutoDownload = true
                StorefrontPrefs.didAskAboutAutoDownload = true
            }
            .setNegativeButton(android.R.string.no) { _, _ ->
                StorefrontPrefs.allowAutoDownload = false
                StorefrontPrefs.didAskAboutAutoDownload = true
            }
        return builder.create()
    }

}
