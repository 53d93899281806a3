/*
 * Stand-in for the Amazon Mobile Analytics library (aws-android-sdk-mobileanalytics), which no registry
 * reachable here serves. Written from the calls in analytics/AnalyticsManager.kt: one manager per app id, with a
 * session client and an event client that keep sessions and events in memory. Nothing leaves the device:
 * submitted events go to the log.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics

import android.content.Context

class MobileAnalyticsManager private constructor(appId: String) {

    val sessionClient = SessionClient()
    val eventClient = EventClient(appId, sessionClient)

    companion object {
        private val instances = HashMap<String, MobileAnalyticsManager>()

        /**
         * Returns the manager of [appId], making it on the first call. The identity pool only names where
         * events would be sent, and nothing is sent here.
         */
        @JvmStatic
        @Throws(InitializationException::class)
        fun getOrCreateInstance(context: Context, appId: String, identityPoolId: String): MobileAnalyticsManager {
            context.applicationContext
                ?: throw InitializationException("No application context to start analytics for $appId")
            return synchronized(instances) {
                instances.getOrPut(appId) { MobileAnalyticsManager(appId) }
            }
        }
    }
}
