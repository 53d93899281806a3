package com.example.breton.publicationxmlparser.viewer.markup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.util.AttributeSet
import android.view.View

/**
 * The progress ring of an audio markup: a faint full circle with an arc over it that grows
 * clockwise from twelve o'clock as `progress` goes from 0 to 100. The ring is centred in the view
 * and as large as its shorter side allows.
 */
class AudioCircleProgress @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Percent played, kept within 0..100. Setting it redraws the ring; it may be set from any
     * thread (MarkupAudioView sets it from the Jukebox timer thread).
     */
    var progress: Int = 0
        set(value) {
            field = value.coerceIn(0, 100)
            if (Looper.myLooper() == Looper.getMainLooper()) {
                invalidate()
            } else {
                postInvalidate()
            }
        }

    private val strokeWidthPx = STROKE_WIDTH_DP * resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        color = TRACK_COLOR
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        strokeCap = Paint.Cap.ROUND
        color = PROGRESS_COLOR
    }

    private val ringBounds = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        // The stroke is centred on the circle's edge, so half of it is kept inside the view.
        val radius = Math.min(contentWidth, contentHeight) / 2f - strokeWidthPx / 2f
        if (radius <= 0f) return

        val centreX = paddingLeft + contentWidth / 2f
        val centreY = paddingTop + contentHeight / 2f
        ringBounds.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius)

        canvas.drawOval(ringBounds, trackPaint)
        if (progress > 0) {
            canvas.drawArc(ringBounds, START_ANGLE, 360f * progress / 100f, false, progressPaint)
        }
    }

    companion object {
        private const val STROKE_WIDTH_DP = 4f
        /** Twelve o'clock; Canvas angles start at three o'clock and run clockwise. */
        private const val START_ANGLE = -90f
        private val TRACK_COLOR = Color.argb(96, 255, 255, 255)
        private val PROGRESS_COLOR = Color.WHITE
    }
}
