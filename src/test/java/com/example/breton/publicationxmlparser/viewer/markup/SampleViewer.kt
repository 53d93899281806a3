package com.example.breton.publicationxmlparser.viewer.markup

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.analytics.AnalyticsManager
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.viewer.PublicationViewPager
import com.example.breton.publicationxmlparser.viewer.PublicationViewerActivity
import com.example.breton.publicationxmlparser.viewer.PublicationViewerModel
import com.example.breton.publicationxmlparser.viewer.SamplePublication
import com.example.breton.publicationxmlparser.viewer.audio.AudioPlayerPresenter
import com.example.breton.publicationxmlparser.viewer.audio.Jukebox
import com.example.breton.publicationxmlparser.viewer.pages.OVPageView
import com.example.breton.standin.Device
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * The stand-in server's sample publication with every kind of markup, put on disk the way the
 * download leaves it and opened in the viewer the way the app opens it (Util.viewPublication),
 * with the helpers a test needs to look at the screen and tap it.
 */
object SampleViewer {
    const val GUID = "sample-ltr-0001"

    /** Opens the viewer; with [resumeAt] ("Section:page") it answers the resume dialog with yes. */
    fun open(resumeAt: String? = null): ActivityController<PublicationViewerActivity> {
        // The device's media decoder: every audio or video file plays for 60 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        Device.boot()
        Device.settle()
        // Process-wide state that an earlier viewer in this JVM may have left.
        Jukebox.dispose()
        AudioPlayerPresenter.userDidDismissAudioBar = false
        PublicationViewerModel.publication = null
        PublicationViewerModel.publicationVersion = null
        PublicationViewerModel.currentSection = null
        PublicationViewerModel.currentGoto = ""
        PublicationViewerModel.savedGoto = ""
        PublicationViewerModel.askedAboutResuming = false

        SamplePublication.install(GUID)
        if (resumeAt != null) StorefrontPrefs.setLastPageViewed(GUID, resumeAt)
        val controller = SamplePublication.open(GUID, "Sample LTR Issue")
        if (resumeAt != null) {
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val viewer = controller.get()
        waitForPage(viewer, resumeAt ?: "Front:1")
        return controller
    }

    /** Waits until the viewer shows the page [goto] ("Section:page") with its image, and shows a frame. */
    fun waitForPage(viewer: PublicationViewerActivity, goto: String) {
        fun shown() = runCatching { pageView(viewer) }.getOrNull()?.takeIf { it.isReady }?.ovPages?.filterNotNull().orEmpty()
        try {
            Device.waitFor {
                val section = PublicationViewerModel.currentSection
                section != null && shown().any { section.pages.contains(it) && "${section.name}:${it.pageInSection}" == goto }
            }
        } catch (e: IllegalStateException) {
            throw AssertionError("the viewer shows ${shown().map { it.sourcePage?.name }} at ${PublicationViewerModel.currentGoto}, not $goto", e)
        }
        Device.settle(300)
        showFrame(viewer)
    }

    /** Swipes the viewer to page [pageInSection] of the current section, one page a screen, and shows it. */
    fun swipeTo(viewer: PublicationViewerActivity, pageInSection: Int) {
        viewer.findViewById<PublicationViewPager>(R.id.viewPager)!!.currentItem = pageInSection - 1
        // The pager scrolls there in at most 600 ms, and takes taps for itself until it is done.
        idle(600)
        waitForPage(viewer, "${PublicationViewerModel.currentSection!!.name}:$pageInSection")
    }

    /**
     * One frame of the screen. Drawing the pages makes their markup views, which the next layout
     * pass puts in place. Robolectric keeps the window's visibility at GONE, where a device shows
     * it; the slideshows flip only in a shown window.
     */
    fun showFrame(activity: Activity) {
        val decor = activity.window.decorView
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        decor.dispatchWindowVisibilityChanged(View.VISIBLE)
        idle(20)
    }

    fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    fun currentPage(viewer: PublicationViewerActivity): ViewGroup {
        val item = viewer.findViewById<PublicationViewPager>(R.id.viewPager)!!.currentItem
        return viewer.pageAdapter.getItem(item)!!.view as ViewGroup
    }

    fun pageView(viewer: PublicationViewerActivity): OVPageView =
            currentPage(viewer).findViewById(R.id.pageImageView)!!

    /** The markup views of type [T] on the current page. */
    inline fun <reified T : View> markupViews(viewer: PublicationViewerActivity): List<T> {
        val page = currentPage(viewer)
        return (0 until page.childCount).map { page.getChildAt(it) }.filterIsInstance<T>()
    }

    /** A finger's tap at window coordinates; it waits out the double-tap time. */
    fun tapAt(activity: Activity, x: Float, y: Float) {
        val decor = activity.window.decorView
        val time = SystemClock.uptimeMillis()
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(400)
    }

    /** Taps the middle of [view]. */
    fun tap(activity: Activity, view: View) {
        val at = IntArray(2)
        view.getLocationInWindow(at)
        tapAt(activity, at[0] + view.width / 2f, at[1] + view.height / 2f)
    }

    /** Taps the middle of the area of the markup [markupId] on the current page. */
    fun tapMarkup(viewer: PublicationViewerActivity, markupId: String) {
        val pageView = pageView(viewer)
        val page = pageView.ovPages[0]!!
        val markup = page.markups.first { it.id == markupId }
        val scale = pageView.sWidth / page.sourcePage!!.jpg.width.toFloat()
        val point = pageView.sourceToViewCoord((markup.x + markup.width / 2f) * scale, (markup.y + markup.height / 2f) * scale)!!
        val at = IntArray(2)
        pageView.getLocationInWindow(at)
        tapAt(viewer, at[0] + point.x, at[1] + point.y)
    }

    /**
     * The first and last page of a section show the section picker at the bottom, over a scrim; a
     * tap on the scrim above it hides them.
     */
    fun dismissSectionPicker(viewer: PublicationViewerActivity) {
        val scrim = viewer.findViewById<View>(R.id.pubViewerScrim)!!
        if (scrim.visibility == View.VISIBLE) tapAt(viewer, scrim.width / 2f, 5f)
        check(scrim.visibility == View.GONE)
    }

    /**
     * Waits until the analytics, sent on as the app does when a screen pauses, hold an event of
     * [type] with the attribute [attribute] ("name=value").
     */
    fun waitForAnalytics(type: String, attribute: String) {
        val submitted = mutableListOf<String>()
        try {
            Device.waitFor {
                AnalyticsManager.onPause()
                submitted.addAll(ShadowLog.getLogsForTag("MobileAnalytics").map { it.msg }.filter { it.startsWith("submitted") && it !in submitted })
                submitted.any { it.contains("(type=$type,") && it.contains(attribute) }
            }
        } catch (e: IllegalStateException) {
            throw AssertionError("no $type with $attribute in $submitted", e)
        }
    }
}
