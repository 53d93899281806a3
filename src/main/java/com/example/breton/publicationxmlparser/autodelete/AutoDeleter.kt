/*
 * Deletes publication subdirectories last modified more than StorefrontPrefs.autoDelete days ago,
 * and does nothing when the value is "never". init must be called before check so that context is
 * set.
 */
package com.example.breton.publicationxmlparser.autodelete

import android.content.Context
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.util.Util

object AutoDeleter {

    lateinit var context: Context

    fun init(context: Context) {
        AutoDeleter.context = context.applicationContext
    }

    fun check() {
        val strThresholdDays = StorefrontPrefs.autoDelete
        if (strThresholdDays == "never") {
            return
        }
        // For "7" this gives 604,800,000 ms. A value that is neither "never" nor a whole number
        // makes toLong throw.
        val mSecThresholdDays = 1000 * 60 * 60 * 24 * strThresholdDays.toLong()
        val thresholdCreationTime = System.currentTimeMillis() - mSecThresholdDays

        val candidates = Util.getPublicationDirectory(context).listFiles { file ->
            file.isDirectory && file.lastModified() < thresholdCreationTime
        }
        candidates.forEach {it.deleteRecursively()}
    }

}
