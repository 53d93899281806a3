/*
 * Abstract FrameLayout base for markup views that implements MarkupDisplayer, offers the three
 * standard view constructors for code and XML inflation, and holds the OVMarkup it shows.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.content.Context
import android.support.annotation.AttrRes
import android.util.AttributeSet
import android.widget.FrameLayout
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup

abstract class BaseMarkup : FrameLayout, MarkupDisplayer {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    /**
     * This must be assigned before it is read, or the access throws.
     */
    lateinit var ovMarkup: OVMarkup
}
