/*
 * Stand-in for the OneSignal push SDK (com.onesignal), whose served 3.x needs Play services that no registry
 * reachable here serves. Written from the builder chain in App.kt: it keeps the settings and the received handler
 * it is given and, on init, works out from the system whether this device stays subscribed to push notifications.
 * No push service is reached: a push arrives on this device through deliver(body, additionalData), which shows it
 * as a system notification on the app's main notification channel and then hands it to the received handler.
 */
package com.onesignal

import android.content.Context
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.util.Log
import org.json.JSONObject

object OneSignal {

    /** How a notification that arrives while the app is in focus is shown. */
    enum class OSInFocusDisplayOption {
        Notification
    }

    /** Told of each push that arrives on this device. */
    interface NotificationReceivedHandler {
        fun notificationReceived(notification: OSNotification)
    }

    private class Settings(val context: Context,
                           val inFocusDisplayOption: OSInFocusDisplayOption?,
                           val unsubscribeWhenNotificationsAreDisabled: Boolean,
                           val notificationReceivedHandler: NotificationReceivedHandler?)

    private const val TAG = "OneSignal"

    @Volatile
    private var settings: Settings? = null
    private var lastNotificationId = 0

    fun startInit(context: Context): Builder = Builder(context)

    /**
     * A push arriving on this device. Before init it is dropped. After init it is shown as a system notification
     * on the app's main channel (string resource notification_mainChannel_ID) when the app asked for that in focus,
     * then handed to the received handler.
     */
    fun deliver(body: String, additionalData: JSONObject?) {
        val kept = settings ?: return
        if (kept.inFocusDisplayOption == OSInFocusDisplayOption.Notification) {
            val channelId = kept.context.getString(kept.context.resources.getIdentifier(
                    "notification_mainChannel_ID", "string", kept.context.packageName))
            val notification = NotificationCompat.Builder(kept.context, channelId)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentText(body)
                    .build()
            NotificationManagerCompat.from(kept.context).notify(++lastNotificationId, notification)
        }
        kept.notificationReceivedHandler?.notificationReceived(OSNotification(OSNotificationPayload(body, additionalData)))
    }

    class Builder internal constructor(private val context: Context) {
        private var inFocusDisplayOption: OSInFocusDisplayOption? = null
        private var unsubscribeWhenNotificationsAreDisabled = false
        private var notificationReceivedHandler: NotificationReceivedHandler? = null

        fun inFocusDisplaying(displayOption: OSInFocusDisplayOption): Builder {
            inFocusDisplayOption = displayOption
            return this
        }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean): Builder {
            unsubscribeWhenNotificationsAreDisabled = set
            return this
        }

        fun setNotificationReceivedHandler(handler: NotificationReceivedHandler): Builder {
            notificationReceivedHandler = handler
            return this
        }

        /** Keeps the settings of this builder for the process, replacing any kept before. */
        fun init() {
            val kept = Settings(context.applicationContext ?: context, inFocusDisplayOption,
                unsubscribeWhenNotificationsAreDisabled, notificationReceivedHandler)
            settings = kept
            val notificationsEnabled = NotificationManagerCompat.from(kept.context).areNotificationsEnabled()
            val subscribed = notificationsEnabled || !kept.unsubscribeWhenNotificationsAreDisabled
            Log.i(TAG, "initialised for ${kept.context.packageName}: in focus ${kept.inFocusDisplayOption}, " +
                    "notifications enabled $notificationsEnabled, subscribed $subscribed")
        }
    }
}

/** A push as it arrived on this device. */
class OSNotification(val payload: OSNotificationPayload)

/** What a push carries: its text and the data sent with it. */
class OSNotificationPayload(val body: String, val additionalData: JSONObject?)
