/*
 * Sets up the app's shared managers when the process starts, then runs start-up housekeeping: a
 * deletion check, a check for unfinished downloads, and an optional auto-download alarm. In builds
 * that enable it, it also initialises OneSignal and rebroadcasts each received push inside the
 * process. initSingletons runs first, so the later calls find their managers already initialised
 * with the application context.
 */
package com.example.breton.publicationxmlparser

import android.content.Intent
import android.support.multidex.MultiDexApplication
import android.support.v4.content.LocalBroadcastManager
import com.example.breton.publicationxmlparser.analytics.AnalyticsManager
import com.example.breton.publicationxmlparser.autodelete.AutoDeleter
import com.example.breton.publicationxmlparser.autodownload.AutoDownloadAlarm
import com.example.breton.publicationxmlparser.autodownload.AutoDownloader
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.config.HelpPageManager
import com.example.breton.publicationxmlparser.cpuIntensiveTaskManager.CPUIntensiveTaskManager
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.purchasing.PurchaseManager
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.billing.BillingClientManager
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.viewer.ViewerPrefs
import com.onesignal.OSNotification
import com.onesignal.OneSignal
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionPrivacySetting
import de.infonline.lib.IOLSessionType

class App : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        // Must come before everything below, because AutoDeleter, PublicationDownloadManager and
        // StorefrontPrefs are used right after it and are initialised inside it.
        initSingletons()

        if ("http://publisher.example/zen-cart/ovplugin/esm_validate.php".isNotEmpty()) {

            // Arguments for the ESM validation endpoint
            val argMap = HashMap<String, String>()

            if ("".isNotEmpty() && "".isNotEmpty()) {

                argMap[""] = ""

            }

        }

        AutoDeleter.check()
        // Runs on every process start, so downloads that did not finish earlier are looked at
        // again each time the app launches.
        PublicationDownloadManager.checkForUnfinishedDownloads()

        // The alarm is scheduled only when the stored auto-download preference allows it. With the
        // preference off, no alarm is set, and nothing in this method cancels one set earlier.
        if (StorefrontPrefs.allowAutoDownload) {
            val autoDownloadAlarm = AutoDownloadAlarm()
            autoDownloadAlarm.setAlarm(applicationContext)
        }

        if (BuildConfig.IS_USING_ONESIGNAL) {

            // Runs only in builds with IS_USING_ONESIGNAL. Notifications that arrive in the
            // foreground still appear as system notifications, and the device unsubscribes once
            // notifications are disabled. Each received push goes to MainActivity as "URL_PUSHED".
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .setNotificationReceivedHandler(object : OneSignal.NotificationReceivedHandler {
                        // The intent's action text equals Messages.URL_PUSHED, so receivers
                        // registered for that constant get it. "urlSuffix" is added only when the
                        // payload's additional data contains that key, so receivers must treat it
                        // as optional and read "pushMessage" alone otherwise.
                        override fun notificationReceived(notification: OSNotification) {
                            val intent = Intent("URL_PUSHED").putExtra("pushMessage", notification.payload.body)
                            val data = notification.payload.additionalData
                            if (data != null && data.has("urlSuffix")) {
                                intent.putExtra("urlSuffix", data.getString("urlSuffix"))
                            }
                            LocalBroadcastManager.getInstance(this@App).sendBroadcast(intent)
                        }
                    })
                    .init()

        }

        if ("".isNotEmpty() && "".isNotEmpty()) {

            try {
                IOLSession.init(this)
                IOLSession.getSessionForType(IOLSessionType.OEWA).initIOLSession("YOUR_OEWA_OFFER_ID", false, IOLSessionPrivacySetting.LIN)
                IOLSession.getSessionForType(IOLSessionType.OEWA).startSession()
            } catch (ex: Exception) {
                Dlog.d("<OEWA>", "Error initializing OEWA tracking: " + ex.localizedMessage)
            }

        }


    }


    /**
     * Each manager gets the application context rather than an activity, so none of them keeps an
     * activity alive past its lifetime. The CPUIntensiveTaskManager.getInstance result is
     * discarded; the call is made only so that the instance is created now.
     */
    private fun initSingletons() {
        StorefrontPrefs.init(applicationContext)
        AutoDownloader.init(applicationContext)
        AppPropertiesManager.init(applicationContext)
        StoreEntityDbHelper.init(applicationContext)
        PubstoreRepository.init(applicationContext)
        PublicationDownloadManager.init(applicationContext)
        AutoDeleter.init(applicationContext)
        HelpPageManager.init(applicationContext)
        AnalyticsManager.init(applicationContext)
        ViewerPrefs.init(applicationContext)
        CPUIntensiveTaskManager.getInstance(applicationContext)


        // The billing managers are set up only when Util.isUsingBillingPermission reports the
        // permission for this app. Otherwise PurchaseManager and BillingClientManager stay
        // uninitialised, so code that uses them has to make the same check.
        if (Util.isUsingBillingPermission(this)) {
            PurchaseManager.init(applicationContext)
            BillingClientManager.getInstance(applicationContext)
        }

    }

}
