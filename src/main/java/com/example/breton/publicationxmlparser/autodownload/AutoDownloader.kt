package com.example.breton.publicationxmlparser.autodownload

import android.annotation.SuppressLint
import android.content.Context
import com.emil.android.util.Connectivity
import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.printvalidation.ExternalSubscriptionValidator
import com.example.breton.publicationxmlparser.purchasing.PurchaseManager
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util
import java.io.File

/**
 * Auto download class for backend work required to get the most recent publication.
 */
@SuppressLint("StaticFieldLeak")
object AutoDownloader {

    private lateinit var context: Context

    /**
     * Must call before [check] is used. Stores the application context.
     */

    fun init(context: Context) {
        // Application context, not the caller's, so this singleton holds no Activity.
        this.context = context.applicationContext
    }

    fun check(onDone: () -> Unit = {}) {
        Dlog.d("AutoDownloader", "running")
        // Work runs off the calling thread; every skip below just returns without reporting.
        // onDone runs on that thread once the work has ended, whichever way it ended.
        val work = object : Runnable {
            override fun run() {
                if (!BuildConfig.IS_USING_AUTO_DOWNLOAD) {
                    return
                }

                // If user does not want to allow auto update, do not auto update.
                if (!StorefrontPrefs.allowAutoDownload) {
                    return
                }

                // If user doesn't want auto-update on mobile connection, don't.
                if (!StorefrontPrefs.allowAutoDownloadOnMobile
                    && Connectivity.isConnectedMobile(context)) {
                    return
                }

                // Find most recent publication. If it is downloaded, do nothing.
                val pub = PubstoreRepository.getMostRecentPub() ?: return
                val publicationDir = Util.getPublicationDirectory(context)

                var alreadyHaveMostRecent = false
                for (file in publicationDir.listFiles()) {
                    // Only counts as downloaded if index.xml exists. A missing index implies only
                    // partially downloaded.
                    val indexFileName = "index.xml"
                    // A folder named by guid without index.xml counts as partial, so the pub is
                    // downloaded again.
                    if (file.name == pub.guid && File(file, indexFileName).exists()) {
                        alreadyHaveMostRecent = true
                        break
                    }
                }

                // If pub has already been downloaded, don't download again.
                if (alreadyHaveMostRecent) {
                    return
                }

                // Auto download will only download free pubs or premium pubs that user has access
                // to.
                if (pub.premium) {
                    // Check to see if pub purchased or valid print subscription.
                    pub.isPurchased = PurchaseManager.purchasedSkus.contains(pub.aspid)
                    // These flags are set on pub before it reaches addDownloadFor; only the
                    // subscription date check below decides whether to stop.
                    pub.isPrintValidated = ExternalSubscriptionValidator.isValidated
                    // If pub is premium and not within the subscription, do not auto download.
                    if (!ExternalSubscriptionValidator.isWithinSubscription(pub.date)) {
                        return
                    }
                }

                // Autodownload pub
                val autoDownloadedPubs = StorefrontPrefs.autoDownloadedPubs
                // Ids are kept as strings; once an id is in this set the pub is never
                // auto-downloaded again, even if its folder is later removed or incomplete.
                if (!autoDownloadedPubs.contains(pub.id.toString())) {
                    PublicationDownloadManager.addDownloadFor(pub, false, false, true)
                    // A new set is built and assigned rather than editing the one read, so the
                    // change goes through the setter.
                    val newPubList = autoDownloadedPubs.toMutableSet()
                    newPubList.add(pub.id.toString())
                    StorefrontPrefs.autoDownloadedPubs = newPubList.toSet()
                }
            }
        }
        Thread { try { work.run() } finally { onDone() } }.start()
    }
}
