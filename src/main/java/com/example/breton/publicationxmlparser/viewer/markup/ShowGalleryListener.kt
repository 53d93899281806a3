package com.example.breton.publicationxmlparser.viewer.markup

/**
 * Gives a way to something to tell the gallery to show.
 */
interface ShowGalleryListener {
    /**
     * Called when the gallery should be shown.
     */
    fun onShowGallery()
}
