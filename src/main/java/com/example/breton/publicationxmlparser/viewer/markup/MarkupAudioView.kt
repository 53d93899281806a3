/*
 * Shows one audio markup as a centered icon, a circular progress ring and play and pause buttons
 * stacked in a frame, and drives the shared Jukebox player from them. create must run first,
 * because it builds those child views and the touch listener, and it does so only when the markup
 * has an asset. isCurrent subscribes to Jukebox callbacks and then either autoplays or mirrors
 * whether this file is already playing. isNotCurrent hides everything, unsubscribes and may pause.
 * Releasing a touch toggles playback, and the Jukebox callbacks, filtered by file, switch the
 * buttons and move the progress ring.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.analytics.AnalyticsManager
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.viewer.audio.Jukebox
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import java.io.File
import java.util.HashMap

class MarkupAudioView : BaseMarkup, Jukebox.OnCurrentTimeUpdatedListener, Jukebox.OnIsPlayingChangedListener {

    private lateinit var audioIcon: ImageView
    private lateinit var playButton: ImageView
    private lateinit var pauseButton: ImageView
    lateinit var ovAsset: OVAsset
    private lateinit var audioFile: File
    lateinit var audioCircleProgress: AudioCircleProgress
    private val tag = "MarkupAudioView"

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Children are added in the order icon, progress, play, pause, so the later buttons draw above
     * the progress ring.
     */
    fun create(ovMarkup: OVMarkup, basePath: String) {
        this.ovMarkup = ovMarkup
        this.ovMarkup.asset?.let {asset ->
            ovAsset = asset
            // This File is compared by equality with Jukebox.currentFile and with the callback
            // files to decide whether player state belongs to this view.
            audioFile = File(basePath, ovAsset.value)
            setupAudioIcon()
            setupProgress()
            setupPlayButton()
            setupPauseButton()
            setOnTouchListener(onTouchListener)
        }
    }

    private fun setupPlayButton() {
        playButton = ImageView(context)
        playButton.setImageResource(R.drawable.play_button)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        playButton.layoutParams = params
        playButton.visibility = View.GONE
        addView(playButton)
    }

    private fun setupPauseButton() {
        pauseButton = ImageView(context)
        pauseButton.setImageResource(R.drawable.pause_button)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        pauseButton.layoutParams = params
        pauseButton.visibility = View.GONE
        addView(pauseButton)
    }

    private fun setupAudioIcon() {
        audioIcon = ImageView(context)
        audioIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        audioIcon.setImageResource(R.drawable.audio_play)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        audioIcon.layoutParams = params
        audioIcon.visibility = View.GONE
        addView(audioIcon)
    }

    private fun setupProgress() {
        audioCircleProgress = AudioCircleProgress(context)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        // setMargins takes raw pixels, so the ring's inset does not scale with screen density.
        params.setMargins(25, 25, 25, 25)
        audioCircleProgress.layoutParams = params
        audioCircleProgress.progress = 0
        audioCircleProgress.visibility = View.GONE
        addView(audioCircleProgress)
    }

    /**
     * isMarkupVisible is ignored; the listeners are registered on every call and removed again in
     * isNotCurrent.
     */
    override fun isCurrent(isMarkupVisible: Boolean) {
        Jukebox.addOnCurrentTimeUpdatedListener(this)
        Jukebox.addOnIsPlayingChangedListener(this)
        if(ovMarkup.isAutoplay()) {
            // Posting defers play() to the view's message queue, so it runs after this call
            // returns instead of inside it.
            post {
                play()
            }
        }
        else {
            // If the shared player is already playing this same file, the view shows the pause
            // button and progress instead of the idle icon.
            if(Jukebox.isPlaying && Jukebox.currentFile == audioFile) {
                audioIcon.visibility = View.GONE
                renderPlay()
            }
            else {
                audioIcon.visibility = View.VISIBLE
            }
        }
    }

    override fun isNotCurrent() {
        audioIcon.visibility = View.GONE
        audioCircleProgress.visibility = View.GONE
        pauseButton.visibility = View.GONE
        playButton.visibility = View.GONE
        Jukebox.removeOnCurrentTimeUpdatedListener(this)
        Jukebox.removeOnIsPlayingChangedListener(this)
        // The view pauses only when continuous playback is off and the player's current file is
        // this one, so another markup's audio is left alone.
        if(!AppPropertiesManager.audioPlaysContinuously) {
            if(Jukebox.currentFile == audioFile) {
                Jukebox.pause(audioFile)
            }
        }
    }

    /**
     * isNotCurrent runs first, so the listeners are removed before the icon leaves the frame.
     */
    override fun dispose() {
        isNotCurrent()
        removeView(audioIcon)
    }

    private fun play() {
        // The analytics broadcast follows every play request, including autoplay and resuming
        // after a pause.
        Jukebox.play(audioFile, ovAsset.name)
        reportFlurryEvent()
    }

    private fun pause() {
        Jukebox.pause(audioFile)
    }

    private fun renderPlay() {
        audioIcon.visibility = View.GONE
        audioCircleProgress.visibility = View.VISIBLE
        pauseButton.visibility = View.VISIBLE
        playButton.visibility = View.GONE
    }

    /**
     * The progress ring stays visible here, so it keeps showing the last position while paused.
     */
    private fun renderPause() {
        pauseButton.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }

    private fun renderProgress(progressValue: Int) {
        audioCircleProgress.progress = progressValue
    }

    /**
     * The broadcast carries the markup, the audio-played event type and a map holding the asset
     * name, and it reaches local receivers of "MARKUP_EVENT".
     */
    private fun reportFlurryEvent() {
        val intent = Intent("MARKUP_EVENT")
        val info = HashMap<String, String>()
        info[AnalyticsManager.AudioNameKey] = ovAsset.name
        intent.putExtra("ovMarkup", ovMarkup)
        intent.putExtra("eventType", AnalyticsManager.AudioPlayedEvent)
        intent.putExtra("info", info)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun handleTouchUp() {
        audioIcon.visibility = View.GONE
        // If this file is playing, the touch pauses it; otherwise play() starts it, even when a
        // different file currently holds the player.
        if(Jukebox.isPlaying && Jukebox.currentFile == audioFile) {
            pause()
        }
        else {
            play()
        }
    }

    private val onTouchListener = OnTouchListener()
    inner class OnTouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            when(motionEvent?.action) {
                MotionEvent.ACTION_UP -> {
                    handleTouchUp()
                }
            }
            // Returning true for every action makes the view consume the gesture, so it also
            // receives the ACTION_UP that toggles playback.
            return true
        }
    }

    override fun onIsPlayingChanged(file: File, isPlaying: Boolean) {
        if(file == audioFile) {
            if(isPlaying) {
                renderPlay()
            }
            else {
                renderPause()
            }
        }
    }

    /**
     * The ratio is taken in Double to avoid integer division; for example, 30 of 120 gives 0.25 ×
     * 100 = 25.
     */
    override fun onCurrentTimeUpdated(file: File, title: String, isPlaying: Boolean, currentTime: Int, duration: Int) {
        if(file == audioFile) {
            renderProgress(((currentTime/duration.toDouble())*100).toInt())
        }
    }

}
