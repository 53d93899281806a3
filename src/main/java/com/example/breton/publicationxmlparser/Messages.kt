/*
 * Holds the action names that identify messages passed around the app; App sends its push
 * broadcast under the same text as URL_PUSHED. Senders and receivers must use the same constant,
 * because a one-character difference means the message is never received.
 */
package com.example.breton.publicationxmlparser

object Messages {

    const val VIDEO_MARKUP_PLAYED = "VIDEO_MARKUP_PLAYED"
    const val STOREFRONT_DISPLAYED = "STOREFRONT_DISPLAYED"
    const val STOREFRONT_PAUSED ="STOREFRONT_PAUSED"
    const val NETWORK_STATUS_CHANGE = "NETWORK_STATUS_CHANGE"
    const val PUBLICATION_UPDATED = "PUBLICATION_UPDATED"
    const val PUBLIST_UPDATED = "PUBLIST_UPDATED"
    const val URL_PUSHED="URL_PUSHED"
    const val APP_PROPERTIES_UPDATED ="APP_PROPERTIES_UPDATED"
    const val MARKUP_FULLSCREEN_VIDEO = "MARKUP_FULLSCREEN_VIDEO"
    const val MARKUP_SLIDESHOW_SELECTED = "MARKUP_SLIDESHOW_SELECTED"
    const val MARKUP_EMAIL_SELECTED = "MARKUP_EMAIL_SELECTED"
    const val MARKUP_URL_SELECTED = "MARKUP_URL_SELECTED"
    const val MARKUP_VISIBILITY_CHANGED = "MARKUP_VISIBILITY_CHANGED"
    const val SHOWCASE_AD_CLICKED = "SHOWCASE_AD_CLICKED"
    const val MARKUP_HTML_BUNDLE = "MARKUP_HTML_BUNDLE"
    const val MARKUP_EVENT = "MARKUP_EVENT"
    const val MARKUP_GOTO_SELECTED = "MARKUP_GOTO_SELECTED"

    /**
     * Unlike its neighbours this is a plain val, not const. It is read through a getter and cannot
     * be used where a compile-time constant is required, such as an annotation argument.
     */
    @Suppress("PublicApiImplicitType")
    val SINGLE_PAGE_RENDERED ="SINGLE_PAGE_RENDERED"

    const val UNZIP_TASK_FINISHED = "UNZIP_TASK_FINISHED"
    const val OEWA_TRACK_EVENT = "OEWA_TRACK_EVENT"
    const val SPREAD_RENDERED = "SPREAD_RENDERED"
    const val RENDER_TASK_FINISHED = "RENDER_TASK_FINISHED"

}
