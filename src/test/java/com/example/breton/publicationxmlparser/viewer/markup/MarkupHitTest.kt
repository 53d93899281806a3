package com.example.breton.publicationxmlparser.viewer.markup

import android.graphics.Canvas
import android.view.MotionEvent
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.pages.OVPageView
import com.example.breton.publicationxmlparser.viewer.pages.OVPageViewListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Which markup a tap on the page view hits, on the sample's page Front:1 (url and e-mail markups). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MarkupHitTest {

    @Test
    fun aTapHitsTheMarkupUnderItOrThePage() {
        val viewer = SampleViewer.open().get()
        SampleViewer.dismissSectionPicker(viewer)
        val pageView = SampleViewer.pageView(viewer)
        val page = pageView.ovPages[0]!!
        val hits = mutableListOf<String>()
        val listener = object : OVPageViewListener {
            override fun onClick() { hits.add("page") }
            override fun onFling() {}
            override fun markupHit(ovPage: OVPage, ovMarkup: OVMarkup) { hits.add(ovMarkup.id) }
            override fun markupOnDraw(canvas: Canvas, ovPage: OVPage?, offsetX: Float, offsetY: Float, imageWidth: Float, imageScale: Float) {}
        }
        pageView.setOVPageViewListener(listener)
        // A tap at (x, y) of the page's 800 x 1000 markup space.
        val scale = pageView.sWidth / 800f
        val at = IntArray(2)
        pageView.getLocationInWindow(at)
        fun tap(x: Float, y: Float): String {
            val point = pageView.sourceToViewCoord(x * scale, y * scale)!!
            SampleViewer.tapAt(viewer, at[0] + point.x, at[1] + point.y)
            return hits.removeAt(0)
        }

        // url spans x 100..700, y 600..720; e-mail x 100..700, y 780..900.
        assertEquals("m-url", tap(400f, 660f))
        assertEquals("m-mail", tap(650f, 850f))
        assertEquals("page", tap(400f, 750f))
        assertEquals("page", tap(60f, 660f))
        assertEquals("page", tap(400f, 300f))

        // Where markups overlap, the one listed later wins.
        val cover = OVMarkup().apply { id = "m-cover"; asset = page.markups[0].asset; x = 300; y = 500; width = 200; height = 500 }
        page.markups = page.markups + cover
        assertEquals("m-cover", tap(400f, 660f))
        assertEquals("m-url", tap(200f, 660f))

        // A tap on a spread whose image has not loaded yet is a tap on the page.
        val spread = OVPageView(viewer).apply { ovPages = arrayOf(page, page); setOVPageViewListener(listener) }
        spread.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 10f, 10f, 0))
        spread.performClick()
        assertEquals(listOf("page"), hits)
        viewer.closeViewer()
    }
}
