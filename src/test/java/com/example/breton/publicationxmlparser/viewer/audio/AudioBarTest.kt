/*
 * Drives AudioBar in two ways. The first test feeds it progress callbacks directly and reads the
 * remaining-time text, disposing the shared Jukebox before and after. The second goes through the
 * sample viewer, where a tap on the audio markup on Media:2 starts the sound through Jukebox and
 * shows the bar. It then drags on the bar's progress area and presses its buttons, checking
 * Jukebox's position and play state against the bar's text.
 */
package com.example.breton.publicationxmlparser.viewer.audio

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.viewer.markup.MarkupAudioView
import com.example.breton.publicationxmlparser.viewer.markup.SampleViewer
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AudioBarTest {

    @Test
    fun remainingTimeText() {
        Jukebox.dispose()
        val bar = AudioBar(Robolectric.buildActivity(Activity::class.java).setup().get())
        fun shown(currentTime: Int, duration: Int): String {
            // Times are in milliseconds: 125000 ms with nothing played reads -02:05.
            bar.onProgressChanged("A", true, currentTime, duration)
            // Lets anything the bar posted to the main looper run before the text is read.
            SampleViewer.idle(0)
            return bar.findViewById<TextView>(R.id.audioPlayerTimeRemaining)!!.text.toString()
        }
        assertEquals("-02:05", shown(0, 125000))
        // Here 59.5 s remain and the text shows -00:59, so partial seconds are dropped.
        assertEquals("-00:59", shown(500, 60000))
        assertEquals("-00:00", shown(60000, 60000))
        // Hours are left out: 1:02:05 shows as -02:05.
        assertEquals("-02:05", shown(0, 3725000))
        Jukebox.dispose()
    }

    @Test
    fun audioBarControlsThePlayingSound() {
        // The sample app properties set audio_plays_continuously, so playing shows the bar.
        val viewer = SampleViewer.open("Media:2").get()
        SampleViewer.tap(viewer, SampleViewer.markupViews<MarkupAudioView>(viewer).single())
        val bar = viewer.findViewById<AudioBar>(R.id.audioBar)!!
        assertEquals(View.VISIBLE, bar.visibility)
        SampleViewer.idle(100)
        assertEquals("Sample audio", bar.findViewById<TextView>(R.id.titleTextView)!!.text.toString())
        val remaining = bar.findViewById<TextView>(R.id.audioPlayerTimeRemaining)!!

        // Dragging along the bar seeks to that fraction of the sound, and the buttons skip 10 s;
        // the sound plays on meanwhile, by a few milliseconds.
        fun isAt(second: Int) = Device.waitFor {
            // Allows up to 200 ms of playing past the target and either whole-second text around
            // it; 30 s into the 60 s sample reads -00:30 or, a moment later, -00:29.
            Jukebox.position in second * 1000..second * 1000 + 200 &&
                    remaining.text.toString() in setOf(String.format("-00:%02d", 60 - second), String.format("-00:%02d", 59 - second))
        }
        val progress = bar.findViewById<View>(R.id.audioPlayerProgressContainer)!!
        val at = IntArray(2)
        progress.getLocationInWindow(at)
        // The centre of the progress area lies half way along it, which for the 60 s sound is 30
        // s.
        val x = at[0] + progress.width / 2f
        val y = at[1] + progress.height / 2f
        val time = SystemClock.uptimeMillis()
        // Down, move and up at one point, 20 ms apart, make a drag that ends at the centre.
        for ((action, dt) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 20, MotionEvent.ACTION_UP to 40)) {
            viewer.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + dt, action, x, y, 0))
        }
        isAt(30)
        // Forward adds 10 s, so 30 becomes 40.
        bar.findViewById<ImageButton>(R.id.audioPlayerForwardButton)!!.performClick()
        isAt(40)
        bar.findViewById<ImageButton>(R.id.audioPlayerReplayButton)!!.performClick()
        isAt(30)

        val playPause = bar.findViewById<ImageButton>(R.id.audioPlayerPlayButton)!!
        // The same button pauses on the first click and resumes on the second.
        playPause.performClick()
        assertFalse(Jukebox.isPlaying)
        playPause.performClick()
        assertTrue(Jukebox.isPlaying)

        bar.findViewById<ImageButton>(R.id.audioPlayerCloseButton)!!.performClick()
        assertEquals(View.GONE, bar.visibility)
        // Closing hides the bar and records that the user dismissed it.
        assertTrue(bar.didUserDismiss())
        viewer.closeViewer()
    }
}
