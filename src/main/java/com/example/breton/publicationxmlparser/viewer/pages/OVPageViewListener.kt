/*
 * Callbacks OVPageView makes: a plain click, a fling, a tap on a markup, and drawing a page's
 * markups at a view offset, displayed width and scale.
 */
package com.example.breton.publicationxmlparser.viewer.pages

import android.graphics.Canvas

import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage

interface OVPageViewListener {
    fun onClick()
    fun onFling()
    fun markupHit(ovPage: OVPage, ovMarkup: OVMarkup)
    fun markupOnDraw(canvas: Canvas, ovPage: OVPage?, offsetX: Float, offsetY: Float, imageWidth: Float, imageScale: Float)
}
