package com.example.breton.publicationxmlparser.viewer.markup

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.LocalBroadcastManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView

import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.analytics.AnalyticsManager
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage

import java.io.File
import java.util.HashMap

/**
 * Markup view which plays a video asset in a VideoView, either inline or by requesting
 * a fullscreen player.
 */

class MarkupVideoView : BaseMarkup, View.OnClickListener {
    private var TAG = "[OVMarkupVideoView]"

    private var mediaController: MediaController? = null

    constructor(context: Context) : super(context) {
        // All three constructors do the same setup: inflate the layout, hide the play button and
        // attach a MediaController so taps on the playing video show playback controls.
        View.inflate(context, R.layout.video_layout, this)

        mediaController = MediaController(context)

        val playImgBtn: ImageView = findViewById(R.id.playButton)
        playImgBtn.visibility = View.GONE

        val videoView: VideoView = findViewById(R.id.videoView)
        videoView.setMediaController(mediaController)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.video_layout, this)

        mediaController = MediaController(context)

        val playImgBtn: ImageView = findViewById(R.id.playButton)
        playImgBtn.visibility = View.GONE

        val videoView: VideoView = findViewById(R.id.videoView)
        videoView.setMediaController(mediaController)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.video_layout, this)

        mediaController = MediaController(context)

        val playImgBtn: ImageView = findViewById(R.id.playButton)
        playImgBtn.visibility = View.GONE

        val videoView: VideoView = findViewById(R.id.videoView)
        videoView.setMediaController(mediaController)
    }

    /**
     * Create the video. The video path is set on the VideoView if the asset file exists and the asset
     * is not an "onDemand" one. The video view stays hidden until playback starts.
     */
    fun createVideo(ovMarkup: OVMarkup, ovPage: OVPage) {
        this.ovMarkup = ovMarkup

        val asset = ovMarkup.asset
        if (asset != null) {
            // The asset value is resolved against the page's publication folder; if that file does
            // not exist, no path is set and the VideoView stays as inflated.
            val assetFile = File(ovPage.pathToPubFolder, asset.value)
            if (assetFile.exists()) {
                val assetPath = assetFile.absolutePath

                // On demand videos are not set up here
                if (asset.onDemand) {
                } else {

                    val videoView: VideoView = findViewById(R.id.videoView)
                    videoView.setVideoPath(assetPath)

                    // This listener only logs the duration; dispose() clears it again.
                    videoView.setOnPreparedListener { mediaPlayer ->
                        Dlog.d(TAG, "mediaPlayer duration=${mediaPlayer.duration}")
                    }

                    // Hidden until the video is played
                    videoView.visibility = View.GONE

                    // onClick() treats a GONE VideoView as "not started yet", so hiding it here
                    // makes the first tap start playback or open fullscreen.
                    mediaController!!.hide()
                }
            }
        }
    }

    /**
     * Called when the markup is getting destroyed. We stop the video player if it is currently playing.
     */

    override fun dispose() {
        // Stop playback before clearing the prepared listener; both steps are skipped when the
        // layout has no VideoView.
        if (findViewById<VideoView>(R.id.videoView) != null) {
            val videoView: VideoView = findViewById(R.id.videoView)
            videoView.stopPlayback()
        }

        if (findViewById<VideoView>(R.id.videoView) != null) {
            val videoView: VideoView = findViewById(R.id.videoView)
            videoView.setOnPreparedListener(null)
        }
    }

    /**
     * Show the video view, start playing the video and report the play event.
     */
    fun play() {
        // Nullable lookup: without a VideoView, start and visibility are skipped, but the
        // background is still cleared and the play is still tracked.
        val videoView: VideoView? = findViewById(R.id.videoView)
        videoView?.start()

        // Remove the background while the video is playing
        setBackgroundColor(Color.TRANSPARENT)

        videoView?.visibility = View.VISIBLE

        if (findViewById<ImageView>(R.id.playButton) != null) {
            val playImgBtn: ImageView = findViewById(R.id.playButton)
            playImgBtn.visibility = View.GONE
        }

        // Tracking runs on every call, so autoplay and tap-to-play each report one play event.
        doTracking()
    }

    private fun doTracking() {

        // Report video play for OEWA tracking
        if (ovMarkup.ovPage?.componentPath != null && ovMarkup.ovPage?.componentPath!!.isNotEmpty()) {
            // Sent only when componentPath is non-empty, e.g. "a/b" gives the event
            // "a/b/video/moewa".
            val componentPath = ovMarkup.ovPage?.componentPath + "/video/moewa"
            val oEWATrackEventIntent = Intent("OEWA_TRACK_EVENT")
            oEWATrackEventIntent.putExtra("event", componentPath)
            LocalBroadcastManager.getInstance(context).sendBroadcast(oEWATrackEventIntent)
        }

        // Report video play to analytics
        val asset = ovMarkup.asset
        // The analytics event needs an asset; the asset name, which may be null, goes under
        // videoNameKey.
        if (asset != null) {
            val markupEventIntent = Intent("MARKUP_EVENT")

            val info = HashMap<String, String?>()
            info.put(AnalyticsManager.VideoNameKey, asset.name)

            markupEventIntent.putExtra("ovMarkup", ovMarkup)
            markupEventIntent.putExtra("eventType", AnalyticsManager.VideoPlayedEvent)
            markupEventIntent.putExtra("info", info)

            LocalBroadcastManager.getInstance(context).sendBroadcast(markupEventIntent)
        }
    }

    /**
     * Pauses the video.
     */
    fun pause() {
        if (findViewById<VideoView>(R.id.videoView) == null) return
        val videoView: VideoView = findViewById(R.id.videoView)
        videoView.pause()
    }

    /**
     * Handle the click on the video view. If the video is hidden:
     * - with fullscreen: show the video in fullscreen player
     * - without fullscreen: start playing the video
     */
    override fun onClick(view: View) {
        if (findViewById<VideoView>(R.id.videoView) == null) {
            return
        }

        val videoView: VideoView = findViewById(R.id.videoView)
        // Taps only act while the VideoView is still GONE; once play() has made it visible, this
        // handler does nothing.
        if (videoView.visibility == View.GONE) {

            if (ovMarkup.fullscreen) {
                showFullscreen()
            } else {
                play()
            }

            val playImgBtn: ImageView? = findViewById(R.id.playButton)
            playImgBtn?.visibility = View.GONE
        }
    }

    /**
     * The video markup is now hidden by another markup or the overlay. Pause the video and hide the markup.
     */
    override fun isNotCurrent() {
        if (findViewById<VideoView>(R.id.videoView) == null) {
            return
        }

        val videoView: VideoView = findViewById(R.id.videoView)
        // Pausing keeps the playback position, so the video can resume later rather than restart.
        videoView.pause()

        if (videoView.visibility == View.VISIBLE) {
            val playImgBtn: ImageView = findViewById(R.id.playButton)
            playImgBtn.visibility = View.GONE
        }

        mediaController!!.hide()
        // The whole markup is hidden; isCurrent() makes it visible again.
        visibility = View.GONE

        // Don't allow the user to play the video when this markup is not visible
        setOnClickListener(null)
    }

    /**
     * The video is now the visible markup. If autoplay is set and it has not played yet, set the
     * "played" flag and start playing.
     */

    override fun isCurrent(isMarkupVisible: Boolean) {
        if (findViewById<VideoView>(R.id.videoView) == null) {
            return
        }

        // Autoplay fires only once per OVMarkup: the flag is set before starting, so a later
        // isCurrent() shows the play button instead.
        if (ovMarkup.autoplay && !ovMarkup.autoplayPlayed) {
            ovMarkup.autoplayPlayed = true
            if (ovMarkup.fullscreen) {
                showFullscreen()
            } else {
                play()
            }
        } else {
            if (ovMarkup.hidden) {
                val playImgBtn: ImageView = findViewById(R.id.playButton)
                playImgBtn.visibility = View.GONE
            } else {
                val playImgBtn: ImageView = findViewById(R.id.playButton)
                val videoView: VideoView = findViewById(R.id.videoView)
                // The play button shows only while the video has not been made visible; hidden
                // markups never show it.
                playImgBtn.visibility = if (videoView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }

        visibility = View.VISIBLE

        // Allow the user to play the video by clicking on its view
        setOnClickListener(this)

        // The controller is hidden every time the markup becomes current, so it never reappears on
        // its own.
        mediaController!!.hide()
    }

    /**
     * Broadcasts a request to show the current video in fullscreen, with the current playback position.
     */
    private fun showFullscreen() {
        // Pause first so that currentPosition, in milliseconds, is where inline playback stopped;
        // the fullscreen player receives it.
        pause()

        if (findViewById<VideoView>(R.id.videoView) == null) {
            return
        }

        // play() is not called on the fullscreen path, so the play is tracked here instead.
        doTracking()

        val fullscreenVideoIntent = Intent("MARKUP_FULLSCREEN_VIDEO")
        fullscreenVideoIntent.putExtra("ovMarkup", ovMarkup)
        val videoView: VideoView = findViewById(R.id.videoView)
        fullscreenVideoIntent.putExtra("currentPosition", videoView.currentPosition)
        LocalBroadcastManager.getInstance(context).sendBroadcast(fullscreenVideoIntent)
    }

}
