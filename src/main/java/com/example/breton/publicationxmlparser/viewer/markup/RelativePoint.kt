package com.example.breton.publicationxmlparser.viewer.markup

/**
 * A point given in relative coordinates.
 */
class RelativePoint(var relativeX: Float, var relativeY: Float)
