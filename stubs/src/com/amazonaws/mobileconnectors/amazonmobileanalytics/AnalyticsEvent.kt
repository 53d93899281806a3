/*
 * Stand-in for the Amazon Mobile Analytics library (aws-android-sdk-mobileanalytics), which no registry
 * reachable here serves: an event with its type, session, time and attributes, made by EventClient.createEvent.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics

class AnalyticsEvent internal constructor(private val eventType: String,
                                          private val sessionId: String?,
                                          private val timestamp: Long) {

    private val attributes = LinkedHashMap<String, String>()

    /** Sets [name] to [value] on this event (a later value for the same name replaces the earlier one). */
    fun withAttribute(name: String, value: String): AnalyticsEvent {
        synchronized(attributes) {
            attributes[name] = value
        }
        return this
    }

    override fun toString(): String {
        return synchronized(attributes) {
            "AnalyticsEvent(type=$eventType, session=$sessionId, timestamp=$timestamp, attributes=$attributes)"
        }
    }
}
