/*
 * Shows one page or a two-page spread as a single zoomable image and turns touches into page
 * events for an OVPageViewListener. onTouchEvent stores where the finger lifted and feeds a fling
 * detector before the base view handles the touch. The click then maps that point into image
 * coordinates, picks the left or right page, and hit-tests its markups. After the image draws,
 * onDraw lets the listener paint each page's markups at that page's on-screen top-left corner and
 * the current scale.
 */
package com.example.breton.publicationxmlparser.viewer.pages

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage

class OVPageView(context: Context, attrs: AttributeSet?) : SubsamplingScaleImageView(context, attrs), View.OnClickListener {

    /**
     * The last lift point in view coordinates, set by onTouchEvent before the click fires and read
     * by onClick; it stays null until the first lift.
     */
    private var upPoint: PointF? = null
    /**
     * One entry fills the whole image, and two entries split it at half the source width, left
     * then right. With any other size, hit-testing and markup drawing are skipped, so every click
     * goes to onClick.
     */
    var ovPages = arrayOf<OVPage?>()
    private var listener: OVPageViewListener? = null

    init {
        setOnClickListener(this)

        setParallelLoadingEnabled(true)
        setMaxTileSize(1024)
        setDoubleTapZoomScale(2f)
    }

    fun setOVPageViewListener(listener: OVPageViewListener?) {
        this.listener = listener
    }

    override fun onClick(v: View?) {
        var ovMarkup: OVMarkup? = null
        var ovPage: OVPage? = null

        val imageCoords = viewToSourceCoord(upPoint)
        if(ovPages.size == 1) {
            ovPage = ovPages[0]
            ovMarkup = markupHitTest(ovPage, imageCoords, sWidth.toFloat(), false)
        } else if (ovPages.size == 2) {
            // A tap exactly on the midpoint, or before the image is loaded, goes to the left page.
            if (imageCoords != null && imageCoords.x > (sWidth/2f))  {
                ovPage = ovPages[1]
                ovMarkup = markupHitTest(ovPage, imageCoords, (sWidth.toFloat()/2), true)
            } else {
                ovPage = ovPages[0]
                ovMarkup = markupHitTest(ovPage, imageCoords, (sWidth.toFloat()/2), false)
            }
        }

        if (ovMarkup != null && ovPage != null) listener?.markupHit(ovPage, ovMarkup) else listener?.onClick()
    }

    constructor(context: Context) : this(context, null)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isReady) {
            return
        }
        // The source origin in view pixels, used as the left page's offset; the right page starts
        // at the source midpoint.
        val point = sourceToViewCoord(0f, 0f) ?: return
        val viewX = point.x
        val viewY = point.y

        if (ovPages.size == 1) {
            listener?.markupOnDraw(canvas, ovPages[0], viewX, viewY, sWidth.toFloat(), scale)
        } else if (ovPages.size == 2) {
            val rightViewX = sourceToViewCoord((sWidth.toFloat()/2), 0f).x
            listener?.markupOnDraw(canvas, ovPages[0], viewX, viewY, (sWidth.toFloat()/2), scale)
            listener?.markupOnDraw(canvas, ovPages[1], rightViewX, viewY, (sWidth.toFloat()/2), scale)
        }

    }

    /**
     * Records the lift point before the base view handles the event, so the click handler sees
     * this touch's position.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if(event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP) {
            upPoint = PointF(event.x, event.y)
        }
        flingGestureDetector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    /**
     * Walks markups from last to first, so where boxes overlap the later one wins. Y is scaled by
     * the width ratio too. For example, with sWidth 2000, two pages each 1000 wide give imageWidth
     * 1000 and widthScale 1, so a right-page markup at x 100 with width 50 spans 1100 to 1150, and
     * a tap at source x 1120 hits it.
     */
    private fun markupHitTest(ovPage: OVPage?,imageCoords: PointF?, imageWidth: Float, rightSide: Boolean): OVMarkup? {
        ovPage?.let {
            imageCoords ?: return null
            // Markups are in the page's jpg coordinates; scale them to the displayed width,
            // and shift them by one page width when the page is the right half of a spread
            val widthScale = imageWidth / (it.sourcePage?.jpg?.width?.toFloat() ?: 0f)
            for (markup in it.markups.reversed()) {
                val lowX = (markup.x*widthScale) + if(rightSide) imageWidth else 0f
                val hiX = lowX + (markup.width * widthScale)
                val lowY = markup.y * widthScale
                val hiY = lowY + (markup.height * widthScale)
                val rectF = RectF(lowX, lowY, hiX, hiY)

                if(rectF.contains(imageCoords.x, imageCoords.y)) return markup
            }
        }
        return null
    }

    private val flingGestureDetector: GestureDetector by lazy {
        GestureDetector(context, FlingGestureListener())
    }

    private inner class FlingGestureListener : GestureDetector.OnGestureListener {
        override fun onDown(e: MotionEvent): Boolean {
            return false
        }

        override fun onShowPress(e: MotionEvent) {
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return false
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            return false
        }

        override fun onLongPress(e: MotionEvent) {
        }

        /**
         * Every fling is forwarded, and the base view still receives the event afterwards.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            listener?.onFling()
            return true
        }
    }
}
