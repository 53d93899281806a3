/*
 * Stand-in for the Amazon Mobile Analytics library (aws-android-sdk-mobileanalytics), which no registry
 * reachable here serves: the event client. Recorded events wait in memory until submitEvents, which hands them
 * on to the log and empties the queue.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics

import android.util.Log

class EventClient internal constructor(private val appId: String, private val sessionClient: SessionClient) {

    private val queue = ArrayList<AnalyticsEvent>()

    /** A new event of [eventType] in the current session; it is queued only once recorded. */
    fun createEvent(eventType: String): AnalyticsEvent {
        return AnalyticsEvent(eventType, sessionClient.currentSessionId(), System.currentTimeMillis())
    }

    /** Queues [event]; null is ignored. */
    fun recordEvent(event: AnalyticsEvent?) {
        if (event == null) {
            return
        }
        synchronized(queue) {
            queue.add(event)
        }
    }

    /** Hands every queued event on to the log, oldest first, and empties the queue. */
    fun submitEvents() {
        val events = synchronized(queue) {
            ArrayList(queue).also { queue.clear() }
        }
        for (event in events) {
            Log.i(TAG, "submitted for app '$appId': $event")
        }
    }

    companion object {
        private const val TAG = "MobileAnalytics"
    }
}
