/*
 * Opens the sample on Media:1 and moves on two pages, waiting after each step for the analytics
 * entry recorded by the slideshow, the tapped audio markup and the inline video.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** MARKUP_EVENT from the slideshows, the audio and the video reaches the app's analytics. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MarkupAnalyticsTest {

    @Test
    fun slideshowAudioAndVideoEventsAreRecorded() {
        val viewer = SampleViewer.open("Media:1").get()
        // Showing the page is enough to record the slideshow event, and no tap is made.
        SampleViewer.waitForAnalytics("SLIDE_SHOW", "Slide_Show=Auto slideshow (fade)")

        SampleViewer.swipeTo(viewer, 2)
        SampleViewer.tap(viewer, SampleViewer.markupViews<MarkupAudioView>(viewer).single())
        SampleViewer.waitForAnalytics("AUDIO_PLAYED", "AudioName=Sample audio")

        SampleViewer.swipeTo(viewer, 3)
        // There is no tap here either, since reaching the page records the video event.
        SampleViewer.waitForAnalytics("VIDEO_PLAYED", "VideoName=inline.mp4")
        viewer.closeViewer()
    }
}
