/*
 * Plays one audio file at a time through a single lazily created MediaPlayer and reports its state
 * to three listener lists. Calling play with a new file resets the player and prepares it
 * asynchronously. onPrepared then marks the player prepared, announces the track to listeners and
 * calls play again, which starts playback. Every assignment to isPlaying notifies listeners and
 * starts or stops a 100 ms timer that pushes position updates. Seeks, pauses and position reads
 * are gated on isPrepared, which is cleared on every reset and on error.
 */
package com.example.breton.publicationxmlparser.viewer.audio

import android.media.MediaPlayer
import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * The init block registers this object as the player's prepared, completion and error callback, so
 * these overrides drive the load-then-play sequence.
 */
object Jukebox: MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    interface OnTrackChangedListener {
        fun onTrackChanged(file: File, newTitle: String, duration: Int)
    }

    interface OnIsPlayingChangedListener {
        fun onIsPlayingChanged(file: File, isPlaying: Boolean)
    }

    interface OnCurrentTimeUpdatedListener {
        fun onCurrentTimeUpdated(file: File, title: String, isPlaying: Boolean, currentTime: Int, duration: Int)
    }


    private val player: MediaPlayer by lazy {
        MediaPlayer()
    }

    private val trackChangedListeners = arrayListOf<OnTrackChangedListener>()

    private val isPlayingListeners = arrayListOf<OnIsPlayingChangedListener>()
    private val currentTimeListeners = arrayListOf<OnCurrentTimeUpdatedListener>()

    /**
     * True only between onPrepared and the next reset or error, and MediaPlayer queries and seeks
     * are made only while it holds.
     */
    private var isPrepared: Boolean = false


    fun addOnTrackChangedListener(listener: OnTrackChangedListener) {
        this.trackChangedListeners.add(listener)
    }
    fun removeOnTrackChangedListener(listener: OnTrackChangedListener) {
        this.trackChangedListeners.remove(listener)
    }

    fun addOnIsPlayingChangedListener(listener: OnIsPlayingChangedListener) {
        this.isPlayingListeners.add(listener)
    }

    fun removeOnIsPlayingChangedListener(listener: OnIsPlayingChangedListener) {
        this.isPlayingListeners.remove(listener)
    }

    fun addOnCurrentTimeUpdatedListener(listener: OnCurrentTimeUpdatedListener) {
        this.currentTimeListeners.add(listener)
    }

    fun removeOnCurrentTimeUpdatedListener(listener: OnCurrentTimeUpdatedListener) {
        this.currentTimeListeners.remove(listener)
    }

    var currentFile: File? = null
    var currentTitle: String = ""

    /**
     * For the current file, playback starts only once prepared, and before that the call does
     * nothing because onPrepared's own call to play will start it. A different file is loaded
     * rather than played directly.
     */
    fun play(newFile: File, newTitle: String) {
        if (this.currentFile != newFile) {
            this.currentTitle = newTitle
            this.loadNewFile(newFile)
        } else {
            if(this.isPrepared) {
                this.player.start()
                this.isPlaying = true
            }
        }
    }

    fun pause(file: File) {
        if(this.isPrepared && this.currentFile == file) {
            this.player.pause()
            this.isPlaying = false
        }
    }

    /**
     * Listeners are cleared first, so setting isPlaying to false stops the timer without notifying
     * anyone.
     */
    fun dispose() {
        this.currentTimeListeners.clear()
        this.isPlayingListeners.clear()
        this.trackChangedListeners.clear()
        this.isPlaying = false;
        this.isPrepared = false;
        this.currentFile = null;
        this.player.reset();
    }

    var position: Int = 0
    get() =
        if (this.isPrepared) {
            this.player.currentPosition
        } else {
            0
        }
    set(value) {
        field = value
    }

    var duration: Int = 0
    get() =
        if (this.isPrepared) {
            this.player.duration
        } else {
            0
        }
    set(value) {
        field = value
    }

    /**
     * Example: at 30000 ms of a 120000 ms track this returns 30000 / 120000 = 0.25.
     */
    var progress: Double = 0.0        //0-1
            get() {
                return if (this.isPrepared) {
                    player.currentPosition.toDouble() / player.duration.toDouble()
                } else {
                    0.0
                }
            }
            set(value) {
                field = value
            }

    init {
        this.player.setOnPreparedListener(this)
        this.player.setOnCompletionListener(this)
        this.player.setOnErrorListener(this)
    }

    var isPlaying: Boolean = false
    set(value) {
        field = value

        if (currentFile != null) {
            isPlayingListeners.forEach {
                it.onIsPlayingChanged(currentFile!!, field)
            }
        }

        // The timer runs only while playing, so pausing also halts time updates.
        if (field) {
            this.startDurationTimer()
        } else {
            this.stopDurationTimer()
        }
    }


    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        this.isPrepared = true

        val f = this.currentFile
        if (f != null) {
            trackChangedListeners.forEach {
                it.onTrackChanged(f, currentTitle, duration)
            }

            // By this point currentFile equals f and isPrepared is true, so play takes its start
            // branch.
            play(f, currentTitle)
        }
    }

    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        //Pause but do NOT update the progress.
        val f = this.currentFile
        if(f != null) {
            // pause clears isPlaying, which cancels the timer, so no final update carrying the end
            // position is sent from here.
            this.pause(f)
        }
    }

    override fun onError(mediaPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Returning true marks the error handled, so completion is not also fired. Playing stops,
        // and seeks and starts stay blocked until a new file is prepared.
        this.isPrepared = false
        this.isPlaying = false
        return true
    }

    private fun loadNewFile(f: File) {
        val oldFile = this.currentFile
        if (oldFile != null) {
            this.pause(oldFile)
        }

        // reset returns the player to its idle state, which setDataSource requires before a new
        // source can be set.
        this.player.reset()
        this.isPrepared = false
        this.player.setDataSource(f.path)
        this.player.prepareAsync()
        this.currentFile = f
    }

    private var timer: Timer? = null
    private fun startDurationTimer() {
        // A second start while playing replaces the running timer rather than adding another.
        stopDurationTimer()
        timer = Timer()

        // Updates run on the Timer's own background thread every 100 ms, and the first one is sent
        // at once with no delay.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                sendTimeUpdate()
            }
        }, 0, 100)
    }

    private fun stopDurationTimer() {
        timer?.cancel()
        timer = null
    }


    fun toggle() {
        val f = this.currentFile
        if (f != null) {
            if(this.isPlaying) {
                pause(f)
            } else {
                play(f, currentTitle)
            }
        }
    }

    fun skipForward() {
        if (this.isPrepared) {
            // Example: at 55000 ms of a 60000 ms track, the target is min(60000, 65000) = 60000.
            this.player.seekTo(Math.min(this.player.duration, this.player.currentPosition + 10000))
            sendTimeUpdate()
        }
    }

    fun skipBack() {
        if (this.isPrepared) {
            // Clamped at 0, so from 4000 ms the seek goes to 0 rather than to -6000.
            this.player.seekTo(Math.max(0, this.player.currentPosition - 10000))
            sendTimeUpdate()
        }
    }

    internal fun sendTimeUpdate() {
        val file = currentFile
        // Iterating a copy made by toTypedArray lets a listener unregister itself inside its
        // callback, and nothing is sent while no file is loaded.
        if (file != null) {
            // Every registered listener receives time updates: the audio bar and the audio markup's ring.
            currentTimeListeners.toTypedArray().forEach { it.onCurrentTimeUpdated(file, currentTitle, isPlaying, player.currentPosition, player.duration) }
        }
    }

    fun skipTo(fraction: Double) {

        if (this.isPrepared) {
            // Example: a fraction of 1.5 clamps to 1.0, so a 200000 ms track seeks to 200000,
            // while -0.2 clamps to 0.0 and seeks to 0.
            val clampedFraction = Math.max(0.0, Math.min(1.0, fraction))
            this.player.seekTo(Math.max(0, (player.duration * clampedFraction).toInt()))
            sendTimeUpdate()
        }
    }
}
