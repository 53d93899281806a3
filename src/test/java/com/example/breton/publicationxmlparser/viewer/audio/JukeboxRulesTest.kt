package com.example.breton.publicationxmlparser.viewer.audio

import android.media.MediaPlayer
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class JukeboxRulesTest {

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The position once the player has finished seeking; the clock stands still meanwhile. */
    private fun position(): Int {
        idle(0)
        return Jukebox.position
    }

    @Test
    fun playPauseToggleAndSkips() {
        // A 60 s sound that takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 100) }
        Jukebox.dispose()
        val sound = File("/pub/audio/a.mp3")
        val other = File("/pub/audio/b.mp3")

        // A new file loads first and plays once prepared; a second play or a pause meanwhile does nothing.
        Jukebox.play(sound, "A")
        assertEquals(sound, Jukebox.currentFile)
        Jukebox.play(sound, "A")
        Jukebox.pause(sound)
        assertFalse(Jukebox.isPlaying)
        Jukebox.skipTo(0.5)
        assertEquals(0, position())
        idle(100)
        assertTrue(Jukebox.isPlaying)
        assertEquals(60000, Jukebox.duration)

        // Pause acts on the current file only; toggle flips between playing and paused.
        Jukebox.pause(other)
        assertTrue(Jukebox.isPlaying)
        Jukebox.pause(sound)
        assertFalse(Jukebox.isPlaying)
        Jukebox.toggle()
        assertTrue(Jukebox.isPlaying)
        Jukebox.toggle()
        assertFalse(Jukebox.isPlaying)

        // Skips go 10 s at a time within the sound; skipTo takes a fraction within 0..1.
        Jukebox.skipForward()
        assertEquals(10000, position())
        Jukebox.skipTo(0.05)
        assertEquals(3000, position())
        Jukebox.skipBack()
        assertEquals(0, position())
        Jukebox.skipTo(0.5)
        assertEquals(30000, position())
        Jukebox.skipBack()
        assertEquals(20000, position())
        Jukebox.skipTo(0.95)
        assertEquals(57000, position())
        Jukebox.skipForward()
        assertEquals(60000, position())
        Jukebox.skipTo(-0.5)
        assertEquals(0, position())
        Jukebox.skipTo(1.5)
        assertEquals(60000, position())

        // Another file replaces the current one.
        Jukebox.play(other, "B")
        idle(100)
        assertEquals(other, Jukebox.currentFile)
        assertEquals("B", Jukebox.currentTitle)
        assertTrue(Jukebox.isPlaying)

        // Playing the file that plays already keeps one stream of time updates, which a pause ends.
        val updates = AtomicInteger()
        Jukebox.addOnCurrentTimeUpdatedListener(object : Jukebox.OnCurrentTimeUpdatedListener {
            override fun onCurrentTimeUpdated(file: File, title: String, isPlaying: Boolean, currentTime: Int, duration: Int) {
                updates.incrementAndGet()
            }
        })
        Jukebox.play(other, "B")
        Jukebox.pause(other)
        Thread.sleep(200)
        updates.set(0)
        Thread.sleep(300)
        assertEquals(0, updates.get())
        Jukebox.dispose()
    }

    @Test
    fun anErrorWhilePlayingStopsThePlaying() {
        // A 60 s sound that fails 1 s into playing.
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(60000, 100).apply { scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
        }
        Jukebox.dispose()
        val sound = File("/pub/audio/c.mp3")
        Jukebox.play(sound, "C")
        idle(100)
        assertTrue(Jukebox.isPlaying)
        idle(1500)
        assertFalse(Jukebox.isPlaying)
        Jukebox.dispose()
    }
}
