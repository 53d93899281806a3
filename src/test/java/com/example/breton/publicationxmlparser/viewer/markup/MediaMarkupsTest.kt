/*
 * Checks the audio and video markups of the sample publication as the viewer shows them. Each test
 * opens the viewer at a page with SampleViewer.open, finds the markup views on the current page
 * and taps them like a finger. It then checks Jukebox, the VideoView shadows or the intent the
 * viewer started. The timings rest on SampleViewer.open making every media file last 60 s and
 * resetting Jukebox and the viewer model, so each test starts from the same state. Each test ends
 * with closeViewer.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.view.View
import android.widget.VideoView
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.viewer.audio.Jukebox
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowVideoView

/** The audio markup on the sample's page Media:2 and the video markups on Media:3. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MediaMarkupsTest {

    @Test
    fun audioMarkupTapPlaysAndPausesAndItsRingFollowsTheTime() {
        // With a page given, open answers the resume dialog with yes, so the viewer lands on
        // Media:2 rather than Front:1.
        val viewer = SampleViewer.open("Media:2").get()
        // single() fails unless the page holds exactly one audio markup.
        val audio = SampleViewer.markupViews<MarkupAudioView>(viewer).single()

        // The tap goes through the decor view as a down and an up event, then idles 400 ms, so the
        // markup gets a real touch.
        SampleViewer.tap(viewer, audio)
        assertTrue(Jukebox.isPlaying)
        assertTrue(Jukebox.currentFile!!.path.endsWith("/sample-ltr-0001/audio/sample.mp3"))
        assertEquals(View.VISIBLE, audio.audioCircleProgress.visibility)

        // 6 s of the 60 s sound make the ring a tenth full.
        SampleViewer.idle(6000 - Jukebox.position.toLong())
        // Jukebox.position has already moved on during the tap's idle, so the idle above tops it
        // up to 6000 ms. 6000 of 60000 ms is 10 on a 100-step ring. waitFor keeps running the
        // looper until the ring shows it, and fails after 20 s.
        Device.waitFor { audio.audioCircleProgress.progress == 10 }

        // A second tap on the same markup toggles it, so playback pauses.
        SampleViewer.tap(viewer, audio)
        assertFalse(Jukebox.isPlaying)
        viewer.closeViewer()
    }

    @Test
    fun inlineVideoAutoplaysOnceWithItsControls() {
        val viewer = SampleViewer.open("Media:3").get()
        // The page holds more than one video markup, so this one is picked by its markup id.
        val inline = SampleViewer.markupViews<MarkupVideoView>(viewer).single { it.ovMarkup.id == "m-video-inline" }
        val video = inline.findViewById<VideoView>(R.id.videoView)!!
        // The shadow keeps the path given to the VideoView, which lies under the publication's
        // GUID folder.
        assertTrue(shadowOf(video).videoPath.endsWith("/sample-ltr-0001/video/inline.mp4"))
        assertTrue(video.isPlaying)
        assertEquals(View.VISIBLE, video.visibility)
        // The play button is hidden because this video starts by itself.
        assertEquals(View.GONE, inline.findViewById<View>(R.id.playButton)!!.visibility)
        // Its controls: the MediaController attached to the VideoView.
        val controller = VideoView::class.java.getDeclaredField("mMediaController").apply { isAccessible = true }
        // VideoView keeps its MediaController in a private field, so it is read by reflection. A
        // non-null value means a controller was attached.
        assertTrue(controller.get(video) != null)

        // Leaving the page pauses it; coming back does not play it again.
        SampleViewer.swipeTo(viewer, 2)
        // swipeTo moves the pager to page 2 of the current section and waits until that page is
        // shown.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).currentVideoState)
        SampleViewer.swipeTo(viewer, 3)
        // After coming back the state is still PAUSE, so showing the page again does not restart
        // autoplay.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).currentVideoState)
        assertFalse(video.isPlaying)
        viewer.closeViewer()
    }

    @Test
    fun fullScreenVideoTapOpensItsPlayerAtTheSamePosition() {
        val viewer = SampleViewer.open("Media:3").get()
        // The section picker's scrim would take the tap, so it is hidden first if it shows.
        // dismissSectionPicker fails if the scrim is still there.
        SampleViewer.dismissSectionPicker(viewer)
        val markup = SampleViewer.markupViews<MarkupVideoView>(viewer).single { it.ovMarkup.id == "m-video-full" }
        val inlineVideo = markup.findViewById<VideoView>(R.id.videoView)!!
        // Unlike the inline video, this markup shows a play button and waits for a tap.
        assertEquals(View.VISIBLE, markup.findViewById<View>(R.id.playButton)!!.visibility)

        SampleViewer.tap(viewer, markup)
        // nextStartedActivity takes the intent the viewer started, or null if it started none.
        val opened = shadowOf(viewer).nextStartedActivity
        assertEquals(MarkupVideoFullscreenActivity::class.java.name, opened.component!!.className)
        assertEquals("video/fullscreen.mp4", opened.getParcelableExtra<OVAsset>("asset")!!.value)
        // The default of -1 makes the check fail if the extra is missing.
        assertEquals(inlineVideo.currentPosition, opened.getIntExtra("currentPosition", -1))

        // The player is built from the very intent the viewer sent, so it reads the same extras.
        val player = Robolectric.buildActivity(MarkupVideoFullscreenActivity::class.java, opened).setup().get()
        // The player's VideoView is taken as the first child of the content view's first child, so
        // this depends on that layout.
        val video = (player.findViewById<View>(android.R.id.content) as android.view.ViewGroup).let { content ->
            (content.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as VideoView
        }
        assertTrue(shadowOf(video).videoPath.endsWith("/sample-ltr-0001/video/fullscreen.mp4"))
        assertTrue(video.isPlaying)
        // The player starts from the position the inline video had when it was tapped.
        assertEquals(inlineVideo.currentPosition, video.currentPosition)
        viewer.closeViewer()
    }
}
