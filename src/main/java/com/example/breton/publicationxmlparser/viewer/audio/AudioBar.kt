/*
 * Shows the audio player bar. It inflates its layout and forwards button taps and drags on the
 * progress strip to an AudioPlayerPresenter. It draws the title, play state, remaining time and
 * progress when the presenter calls back through AudioPlayerView. The presenter is created with
 * the bar and registers with Jukebox right away, and onDetachedFromWindow unregisters it.
 * Dismissal is a flag shared by every presenter: the close button sets it and dispose clears it.
 */
package com.example.breton.publicationxmlparser.viewer.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.example.breton.publicationxmlparser.R

class AudioBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), AudioPlayerView {

    private val presenter = AudioPlayerPresenter(this)

    fun didUserDismiss(): Boolean = presenter.userDidDismissAudioBar

    init {
        inflate(context, R.layout.layout_audio_player, this)

        findViewById<ImageButton>(R.id.audioPlayerPlayButton)
                .setOnClickListener { presenter.togglePlayPause() }

        findViewById<ImageButton>(R.id.audioPlayerForwardButton)
                .setOnClickListener { presenter.skipForward() }

        findViewById<ImageButton>(R.id.audioPlayerReplayButton)
                .setOnClickListener { presenter.skipBack() }

        findViewById<ImageButton>(R.id.audioPlayerCloseButton)
                .setOnClickListener {
                    // The flag is set before the bar is hidden, so didUserDismiss reports true on
                    // every bar, because the flag lives in the presenter's companion object.
                    presenter.userDidDismissAudioBar = true
                    visibility = GONE
                }

        findViewById<FrameLayout>(R.id.audioPlayerProgressContainer).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                // Only drags seek, and x divided by the view width gives the fraction, so x 150 on
                // a 600 px container gives 0.25.
                val fractionX = event.x.toDouble() / v.width
                presenter.skipTo(fractionX)
            }
            true
        }

        // Consume touches so they don't reach the views beneath the bar.
        setOnTouchListener { _, _ -> true }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        presenter.unregister()
    }

    override fun onTitleChanged(title: String) {
        findViewById<TextView>(R.id.titleTextView).text = title
    }

    override fun onPlayChanged(isPlaying: Boolean) {
        val image =
                if (isPlaying) ContextCompat.getDrawable(context, R.drawable.ic_pause_black_24dp)
                else ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_24dp)
        findViewById<ImageButton>(R.id.audioPlayerPlayButton).setImageDrawable(image)
    }

    override fun onProgressChanged(title: String, isPlaying: Boolean, currentTime: Int, duration: Int) {
        // The work is posted to the main looper so the view updates run on the UI thread,
        // whichever thread calls this.
        Handler(Looper.getMainLooper()).post {
            val timeRemaining = duration - currentTime
            // With 125500 ms left there are 125 s, so minutes is 125 % 3600 / 60 = 2 and seconds
            // is 125 % 60 = 5, shown as -02:05.
            val minutes = timeRemaining / 1000 % 3600 / 60
            val seconds = timeRemaining / 1000 % 60

            onTitleChanged(title)
            onPlayChanged(isPlaying)

            findViewById<TextView>(R.id.audioPlayerTimeRemaining).text =
                    String.format("-%02d:%02d", minutes, seconds)

            findViewById<ProgressBar>(R.id.audioPlayerProgressBar).max = duration
            findViewById<ProgressBar>(R.id.audioPlayerProgressBar).progress = currentTime
        }
    }

    fun dispose() {
        presenter.userDidDismissAudioBar = false
    }
}
