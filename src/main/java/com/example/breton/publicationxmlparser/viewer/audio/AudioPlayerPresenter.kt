/*
 * Connects an AudioPlayerView to Jukebox. On construction it subscribes as track, play-state and
 * time listener and relays each event to the view, and it turns user actions into Jukebox calls.
 * unregister must be called to remove the three listeners when the view goes away.
 */
package com.example.breton.publicationxmlparser.viewer.audio

import java.io.File

class AudioPlayerPresenter(val view: AudioPlayerView) : Jukebox.OnTrackChangedListener,
        Jukebox.OnIsPlayingChangedListener, Jukebox.OnCurrentTimeUpdatedListener {

    var userDidDismissAudioBar: Boolean
        get() = AudioPlayerModel.userDidDismissAudioBar
        set(updated) {
            AudioPlayerModel.userDidDismissAudioBar = updated
        }

    init {
        Jukebox.addOnTrackChangedListener(this)
        Jukebox.addOnIsPlayingChangedListener(this)
        Jukebox.addOnCurrentTimeUpdatedListener(this)
    }

    override fun onCurrentTimeUpdated(file: File, title: String, isPlaying: Boolean, currentTime: Int,
                                      duration: Int) {
        // Title and play state come with each time update, so the view can refresh everything from
        // this one call.
        view.onProgressChanged(title, isPlaying, currentTime, duration)
    }

    override fun onIsPlayingChanged(file: File, isPlaying: Boolean) {
        view.onPlayChanged(isPlaying)
    }

    override fun onTrackChanged(file: File, newTitle: String, duration: Int) {
        view.onTitleChanged(newTitle)
    }

    fun togglePlayPause() {
        Jukebox.toggle()
    }

    fun skipForward() {
        Jukebox.skipForward()
    }

    fun skipBack() {
        Jukebox.skipBack()
    }

    fun skipTo(fraction: Double) {
        Jukebox.skipTo(fraction)
    }

    fun unregister() {
        Jukebox.removeOnCurrentTimeUpdatedListener(this)
        Jukebox.removeOnIsPlayingChangedListener(this)
        Jukebox.removeOnTrackChangedListener(this)
    }

    /**
     * There is one flag for the whole process, shared by every presenter.
     */
    companion object AudioPlayerModel {
        var userDidDismissAudioBar: Boolean = false
    }
}
