/*
 * Stand-in for the OneSignal push SDK (com.onesignal), whose served 3.x needs Play services that no registry
 * reachable here serves. Written from the builder chain in App.kt: it keeps the settings it is given and, on
 * init, works out from the system whether this device stays subscribed to push notifications. No push service is
 * reached.
 */
package com.onesignal

import android.content.Context
import android.support.v4.app.NotificationManagerCompat
import android.util.Log

object OneSignal {

    /** How a notification that arrives while the app is in focus is shown. */
    enum class OSInFocusDisplayOption {
        Notification
    }

    private class Settings(val context: Context,
                           val inFocusDisplayOption: OSInFocusDisplayOption?,
                           val unsubscribeWhenNotificationsAreDisabled: Boolean)

    private const val TAG = "OneSignal"

    @Volatile
    private var settings: Settings? = null

    fun startInit(context: Context): Builder = Builder(context)

    class Builder internal constructor(private val context: Context) {
        private var inFocusDisplayOption: OSInFocusDisplayOption? = null
        private var unsubscribeWhenNotificationsAreDisabled = false

        fun inFocusDisplaying(displayOption: OSInFocusDisplayOption): Builder {
            inFocusDisplayOption = displayOption
            return this
        }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean): Builder {
            unsubscribeWhenNotificationsAreDisabled = set
            return this
        }

        /** Keeps the settings of this builder for the process, replacing any kept before. */
        fun init() {
            val kept = Settings(context.applicationContext ?: context, inFocusDisplayOption,
                unsubscribeWhenNotificationsAreDisabled)
            settings = kept
            val notificationsEnabled = NotificationManagerCompat.from(kept.context).areNotificationsEnabled()
            val subscribed = notificationsEnabled || !kept.unsubscribeWhenNotificationsAreDisabled
            Log.i(TAG, "initialised for ${kept.context.packageName}: in focus ${kept.inFocusDisplayOption}, " +
                    "notifications enabled $notificationsEnabled, subscribed $subscribed")
        }
    }
}
