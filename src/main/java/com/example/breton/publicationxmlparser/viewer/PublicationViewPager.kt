/*
 * Right-to-left-capable pager that treats an IllegalArgumentException during touch interception as
 * not intercepting, so the gesture stays with child views instead of the exception propagating.
 */
package com.example.breton.publicationxmlparser.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.booking.rtlviewpager.RtlViewPager

class PublicationViewPager : RtlViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
