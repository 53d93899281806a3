/*
 * Holds an Amazon Mobile Analytics manager in a process-wide singleton so that screens can record
 * named events with string attributes. init must run first. Until it succeeds the manager stays
 * null, and the safe-call chains then record, submit and pause nothing. logEvent builds an event,
 * adds each attribute and records it. onResume and onPause bracket a session, and onPause also
 * submits the recorded events. The string constants are event names and attribute keys for callers
 * to pass to logEvent.
 */
package com.example.breton.publicationxmlparser.analytics

import android.content.Context
import android.util.Log
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager
import com.example.breton.publicationxmlparser.util.Dlog

object AnalyticsManager {
    private var applicationContext: Context?=null
    /**
     * Null until init succeeds, and still null if initialization threw, so every use goes through
     * a safe call.
     */
    var amazonAnalytics: MobileAnalyticsManager? = null
    val reportEvent = "reportEvent"
    val PageViewedEvent="PAGE_VIEWED"
    val PageKey="Page"

    fun init(ctx: Context) {
        applicationContext = ctx
        try {
            amazonAnalytics = MobileAnalyticsManager.getOrCreateInstance(
                    ctx,
                    "", "") // Dummy IDs.
        } catch (ex: InitializationException) {
            // A failed initialization is only logged. amazonAnalytics keeps its previous value
            // (null on the first call), and the app carries on without analytics.
            Log.e(javaClass.name, "Failed to initialize Amazon Mobile Analytics", ex)
        }
    }

    /////////////////////////////////////////////////
    //
    // Analytics
    //
    /////////////////////////////////////////////////

    val EventDict = "EventDict"
    /**
     * Event names are upper case with underscores, while attribute keys are mostly mixed case;
     * callers pass them as logEvent's eventName and attr keys.
     */
    val UserIDKey = "UserID"
    val EventType = "EventType"
    val IssueDownloadEvent = "ISSUE_DOWNLOAD"
    val BSIssueSelectedEvent = "BOOKSHELF_ISSUE_SELECTED"
    val GoToPageKey = "GoToPage"
    val FromPageKey = "FromPage"
    val AppVersionKey = "AppVersion"
    val IssuePageKey = "IssuePage"
    val NewsstandPushKey="NewsstandPush"
    val TextDisplayEvent = "PAGE_TEXT_VIEWED"
    val SlideShowEvent = "SLIDE_SHOW"
    val IssueDeleteEvent = "ISSUE_DELETED"
    val GoToClickEvent = "GOTO_CLICK"
    val GeoFencing = "GeoFencing"
    val LatitudeKey = "Latitude"
    val LongitudeKey = "Longitude"
    val SlideShowGotoEvent = "SLIDE_SHOW_GOTO_CLICK"
    val SlideShowEmailEvent = "SLIDE_SHOW_EMAIL_CLICK"
    val SlideShowURLEvent = "SLIDE_SHOW_URL_CLICK"
    val AudioNameKey = "AudioName"
    val AudioPlayedEvent = "AUDIO_PLAYED"
    val SnippetEvent = "SNIPPET_PLAYED"
    val VideoNameKey = "VideoName"
    val VideoPlayedEvent = "VIDEO_PLAYED"
    val HTMLBundleKey = "HTML"
    val HTMLBundleClickEvent = "HTML_CLICK"
    val URLKey = "URL"
    val URLClickEvent = "URL_CLICK"
    val PushMessageEvent = "PUSH_MESSAGE"
    val pubguidKey = "pubguid"
    val epochtsKey = "epochts"
    val PushURLEvent = "PUSH_URL_VISITED"
    val PushGotoEvent = "PUSH_GOTO"
    val EmailAddressKey = "EmailAddress"
    val EmailClickEvent = "EMAIL_CLICK"
    val VideoAppStartEvent = "VIDEO_APPSTART"
    val VideoPubStartEvent = "VIDEO_PUBSTART"
    val VideoForceMarkupEvent = "VIDEO_FORCEMARKUP"
    val MDataKey = "mdata"
    val MessageIDKey = "message_id"
    val DeviceID = "device_id"
    val ESMUserID = "esm_user_id"
    val PushToken = "push_token"
    val IssueKey = "Issue"
    val PercentCompleteKey = "PercentComplete"
    val SuccessKey = "success"
    val eventdurationKey = "duration"
    val PageOrientationKey = "Page Orientation"
    val SinglePageLSKey = "Single Page Landscape"

    /////////////////////////////////////////////////
    //
    // Helper function to log events with attributes
    //
    /////////////////////////////////////////////////

    fun logEvent(eventName: String, attr:Map<String,String>) {

        // Create the event and set attributes
        val eventClient = amazonAnalytics?.eventClient
        // event stays null whenever the manager or its event client is missing, and the same
        // safe-call chain then skips recordEvent below.
        var event: AnalyticsEvent? = eventClient?.createEvent(eventName)


        // withAttribute returns the event, so reassigning keeps the built-up result. For example,
        // logEvent(PageViewedEvent, mapOf(PageKey to "3")) gives a PAGE_VIEWED event with Page=3,
        // and an empty map records the event with no attributes.
        for ((key, value) in attr) {
            event = event?.withAttribute(key, value)
        }

        // Record the event
        Dlog.d("AnalyticsManager", event.toString())

        // Recording stores the event with the client; the submitEvents call in onPause is what
        // sends the recorded events.
        amazonAnalytics?.eventClient?.recordEvent(event)
    }

    /////////////////////////////////////////////////
    //
    // Support functions to pause/resume session
    //
    // Add to onPause() and onResume() in
    // every screen that should participate in analytics
    //
    /////////////////////////////////////////////////

    fun onResume() {
        // Call from each participating screen's onResume so that time on that screen counts toward
        // the session.
        amazonAnalytics?.sessionClient?.resumeSession()
    }

    fun onPause() {
        // submitEvents here is the only call in this object that sends events, so a screen that
        // never calls onPause leaves its events waiting.
        amazonAnalytics?.sessionClient?.pauseSession()
        // Submit the recorded events
        amazonAnalytics?.eventClient?.submitEvents()
    }
}
