package com.example.breton.publicationxmlparser.viewer.markup

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import com.example.breton.publicationxmlparser.BaseActivity
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import java.io.File

/**
 * Plays a video markup's asset full screen, with media controls.
 *
 * Started by PublicationViewerActivity when a video markup asks for full screen. Extras:
 * - `asset`: the OVAsset; its `value` is the video's path relative to the publication folder;
 * - `pubDirPath`: the publication folder;
 * - `currentPosition`: where inline playback stopped, in milliseconds.
 *
 * The views are built in code. The position is kept across pause and recreation, so a rotation
 * carries on where it was. Back closes the player.
 */
class MarkupVideoFullscreenActivity : BaseActivity() {

    private lateinit var videoView: VideoView
    private lateinit var mediaController: MediaController

    /** The position to seek to when playback (re)starts, in milliseconds. */
    private var startPosition = 0

    /** Whether the video was playing when the activity paused, so onResume only restarts it then. */
    private var wasPlaying = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()

        val asset = intent.getParcelableExtra<OVAsset>(EXTRA_ASSET)
        val pubDirPath = intent.getStringExtra(EXTRA_PUB_DIR_PATH)

        startPosition = savedInstanceState?.getInt(STATE_POSITION)
                ?: intent.getIntExtra(EXTRA_CURRENT_POSITION, 0)
        wasPlaying = savedInstanceState?.getBoolean(STATE_PLAYING) ?: true

        // Resolved the way MarkupVideoView resolves it: the asset value under the publication folder.
        val videoFile = if (asset != null && pubDirPath != null) File(pubDirPath, asset.value) else null
        if (videoFile == null || !videoFile.exists()) {
            Log.e(TAG, "no video to play: asset=${asset?.value} pubDirPath=$pubDirPath")
            finish()
            return
        }

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)

        videoView = VideoView(this)
        val videoParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        videoParams.gravity = Gravity.CENTER
        root.addView(videoView, videoParams)

        setContentView(root)

        mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)

        videoView.setOnPreparedListener { mediaPlayer ->
            Dlog.d(TAG, "prepared ${videoFile.name}, duration=${mediaPlayer.duration}, start at $startPosition")
        }
        videoView.setOnCompletionListener {
            // Playback ends with the controls shown, so the user can replay or leave.
            startPosition = 0
            mediaController.show(0)
        }
        videoView.setOnErrorListener { _, what, extra ->
            Log.e(TAG, "cannot play ${videoFile.absolutePath}: what=$what extra=$extra")
            finish()
            true
        }

        videoView.setVideoPath(videoFile.absolutePath)
    }

    override fun onResume() {
        super.onResume()
        if (!::videoView.isInitialized) return

        videoView.seekTo(startPosition)
        if (wasPlaying) {
            videoView.start()
        }
    }

    override fun onPause() {
        super.onPause()
        if (!::videoView.isInitialized) return

        wasPlaying = videoView.isPlaying
        startPosition = videoView.currentPosition
        videoView.pause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_POSITION, startPosition)
        outState.putBoolean(STATE_PLAYING, wasPlaying)
    }

    override fun onDestroy() {
        if (::videoView.isInitialized) {
            videoView.stopPlayback()
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "[MarkupVideoFullscreen]"

        const val EXTRA_ASSET = "asset"
        const val EXTRA_PUB_DIR_PATH = "pubDirPath"
        const val EXTRA_CURRENT_POSITION = "currentPosition"

        private const val STATE_POSITION = "position"
        private const val STATE_PLAYING = "playing"
    }
}
