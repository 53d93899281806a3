/*
 * Callbacks a presenter uses to push audio playback state into the bar.
 */
package com.example.breton.publicationxmlparser.viewer.audio

interface AudioPlayerView {
    fun onTitleChanged(title: String)
    fun onPlayChanged(isPlaying: Boolean)
    fun onProgressChanged(title: String, isPlaying: Boolean, currentTime: Int, duration: Int)
}
