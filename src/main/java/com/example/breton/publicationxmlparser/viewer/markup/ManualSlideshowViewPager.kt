package com.example.breton.publicationxmlparser.viewer.markup

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * This is a special viewpager that will require the user to touch the screen without dragging
 * in order for it to react.  If this viewpager is being used in a slideshow markup, this click
 * would launch the gallery view.
 * This is a simple click detector on top of the ViewPager.
 */
class ManualSlideshowViewPager : ViewPager {

    /**
     * The pager reacts to a tap without drag, which notifies the gallery listener; swipes still
     * page as usual.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var downX: Float = 0f

    private var listener: ShowGalleryListener? = null

    fun setOnShowGalleryListener(listener: ShowGalleryListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keep the grandparent from intercepting while the touch lasts
                val parent = this.parent.parent

                parent.requestDisallowInterceptTouchEvent(true)

                // Remembered so ACTION_UP can measure how far the finger moved horizontally.
                downX = ev.x
            }
            MotionEvent.ACTION_UP -> {
                // Let the grandparent intercept touches again
                val parent = this.parent.parent

                parent.requestDisallowInterceptTouchEvent(false)

                // A touch that moved no more than 1dp counts as a tap
                val x = Math.abs(ev.x - downX)
                val scale = context.resources.displayMetrics.density
                // At density 3.0 the limit is 3px. Only horizontal travel is measured, so vertical
                // movement alone still counts as a tap.
                if (x <= 1 * scale) {
                    listener?.onShowGallery()
                }
            }
        }

        // The pager still gets every event so swiping keeps working, and returning true keeps the
        // rest of the gesture coming here.
        super.onTouchEvent(ev)

        return true
    }

}
