/*
 * Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry reachable here serves.
 * Written from the calls in App.kt and viewer/PublicationAnalyticsModel.kt: one session per type, which keeps its
 * offer and settings and hands every event it is given on to the log. Nothing is sent.
 */
package de.infonline.lib

import android.content.Context
import android.util.Log

class IOLSession private constructor(private val type: IOLSessionType) {

    private var offerIdentifier: String? = null
    private var debugMode = false
    private var privacySetting: IOLSessionPrivacySetting? = null
    private var started = false

    @Synchronized
    fun initIOLSession(offerIdentifier: String, debugMode: Boolean, privacySetting: IOLSessionPrivacySetting) {
        this.offerIdentifier = offerIdentifier
        this.debugMode = debugMode
        this.privacySetting = privacySetting
        Log.i(TAG, "$type session for offer '$offerIdentifier' ($privacySetting, debug $debugMode) of $packageName")
    }

    @Synchronized
    fun startSession() {
        started = true
        Log.i(TAG, "$type session for offer '$offerIdentifier' started")
    }

    @Synchronized
    fun logEvent(event: IOLViewEvent) {
        Log.i(TAG, "$type event for offer '$offerIdentifier' (session started: $started): $event")
    }

    companion object {
        private const val TAG = "IOLSession"
        private val sessions = HashMap<IOLSessionType, IOLSession>()
        @Volatile
        private var packageName: String? = null

        @JvmStatic
        fun init(context: Context) {
            packageName = context.packageName
        }

        @JvmStatic
        fun getSessionForType(type: IOLSessionType): IOLSession {
            return synchronized(sessions) {
                sessions.getOrPut(type) { IOLSession(type) }
            }
        }
    }
}
