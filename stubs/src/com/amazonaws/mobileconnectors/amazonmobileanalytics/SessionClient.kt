/*
 * Stand-in for the Amazon Mobile Analytics library (aws-android-sdk-mobileanalytics), which no registry
 * reachable here serves: the session client. Sessions are kept in memory. A pause followed by a resume within
 * RESUME_WINDOW_MS goes on with the same session; a later resume ends it and starts a new one.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics

import android.util.Log
import java.util.UUID

class SessionClient internal constructor() {

    private class Session(val id: String, val startTime: Long) {
        var pauseTime = 0L
        var stopTime = 0L
    }

    // Every session of this process, the newest last.
    private val sessions = ArrayList<Session>()

    @Synchronized
    fun resumeSession() {
        val now = System.currentTimeMillis()
        val current = sessions.lastOrNull()?.takeIf { it.stopTime == 0L }
        if (current != null) {
            if (current.pauseTime == 0L || now - current.pauseTime <= RESUME_WINDOW_MS) {
                current.pauseTime = 0L
                return
            }
            current.stopTime = current.pauseTime
            Log.i(TAG, "session ${current.id} stopped after ${current.stopTime - current.startTime} ms")
        }
        val session = Session(UUID.randomUUID().toString(), now)
        sessions.add(session)
        Log.i(TAG, "session ${session.id} started")
    }

    @Synchronized
    fun pauseSession() {
        val current = sessions.lastOrNull()?.takeIf { it.stopTime == 0L && it.pauseTime == 0L } ?: return
        current.pauseTime = System.currentTimeMillis()
        Log.i(TAG, "session ${current.id} paused")
    }

    /** The id of the session that is not stopped, if there is one. */
    @Synchronized
    internal fun currentSessionId(): String? = sessions.lastOrNull()?.takeIf { it.stopTime == 0L }?.id

    companion object {
        private const val TAG = "MobileAnalytics"
        private const val RESUME_WINDOW_MS = 5000L
    }
}
