package com.example.breton.publicationxmlparser.viewer.markup

/**
 * This is an interface that can be implemented by the different kinds of markup that need
 * to be displayed.
 */
interface MarkupDisplayer {

    /**
     * Called if the markup is current (part of the current container being displayed)
     * @param isMarkupVisible Boolean if the markup is visible.
     */
    fun isCurrent(isMarkupVisible: Boolean)

    /**
     * Called if the markup is not current (no longer part of the current container being displayed)
     */
    fun isNotCurrent()

    /**
     * Called when the markup is disposed of, so the implementation can release what it holds.
     */
    fun dispose()

}
