/*
 * Checks the two slideshow markups on the sample's page Media:1 in a running viewer. For the auto
 * flipper it checks slide count, colour, effect and timing, and for the manual pager the drag and
 * its counter. It also checks that a tap on either sends a MARKUP_SLIDESHOW_SELECTED broadcast
 * with the slide index, and that the viewer then starts GalleryActivity at that index. The timings
 * assume the asset's 0.5 s transition and 2 s per slide, and every test starts from
 * SampleViewer.open and ends with closeViewer.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.view.animation.AlphaAnimation
import android.widget.TextView
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.viewer.PublicationViewerActivity
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The slideshows on the sample's page Media:1: an auto (fade) slideshow and a manual one. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SlideshowsTest {

    @Test
    fun autoSlideshowFlipsWithItsEffectAndTimes() {
        val viewer = SampleViewer.open("Media:1").get()
        // single() fails unless the page holds exactly one auto slideshow.
        val flipper = SampleViewer.markupViews<SlideshowViewFlipper>(viewer).single()

        // Three slides: the parser leaves out the item tagged v2-removed.
        assertEquals(3, flipper.childCount)
        // The background colour comes from the asset's slideshow colour.
        assertEquals(Color.rgb(32, 32, 32), (flipper.background as ColorDrawable).color)
        assertTrue(flipper.isFlipping)
        assertTrue(flipper.inAnimation is AlphaAnimation && flipper.outAnimation is AlphaAnimation)
        // A 0.5 s transition becomes 500 ms.
        assertEquals(500L, flipper.inAnimation.duration)
        assertEquals(500L, flipper.outAnimation.duration)
        // Each slide stays 2 s.
        while (flipper.displayedChild == 0) SampleViewer.idle(10)
        // The loop above idles in 10 ms steps, so it stops within 10 ms after the first flip, and
        // the timing below counts from there.
        assertEquals(1, flipper.displayedChild)
        // This is 1980 to 1990 ms after the flip, still short of the 2 s a slide stays.
        SampleViewer.idle(1980)
        assertEquals(1, flipper.displayedChild)
        // This is 2010 to 2020 ms after the flip, past 2 s, so the next slide shows.
        SampleViewer.idle(30)
        assertEquals(2, flipper.displayedChild)
        viewer.closeViewer()
    }

    @Test
    fun manualSlideshowSwipesWithItsCounter() {
        val viewer = SampleViewer.open("Media:1").get()
        val manual = SampleViewer.markupViews<ManualSlideshow>(viewer).single()
        val pager = manual.findViewById<ViewPager>(R.id.manualSlideshowViewPager)!!
        val current = manual.findViewById<TextView>(R.id.currentSlideTextView)!!
        // The counter is 1-based while the pager's items are 0-based.
        assertEquals("1", current.text.toString())
        assertEquals("3", manual.findViewById<TextView>(R.id.totalSlideTextView)!!.text.toString())
        assertEquals(3, pager.adapter!!.count)

        pager.beginFakeDrag()
        // A negative drag of 60 % of the width pulls the next page in by more than half a page, so
        // the pager settles on it.
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        // This lets the pager's settling scroll finish before the checks.
        SampleViewer.idle(500)
        assertEquals(1, pager.currentItem)
        // The counter follows the pager: item 1 shows as "2".
        assertEquals("2", current.text.toString())
        viewer.closeViewer()
    }

    /** Taps [slideshow]: it sends its slide index, and the viewer opens the gallery at that slide. */
    private fun tapOpensGallery(viewer: PublicationViewerActivity, slideshow: android.view.View, name: String): Int {
        val sent = mutableListOf<Int>()
        val receiver = object : BroadcastReceiver() {
            // Each broadcast adds its slide index to the list, or -1 if the intent has none.
            override fun onReceive(context: Context, intent: Intent) { sent.add(intent.getIntExtra("slideIndex", -1)) }
        }
        // The receiver listens only around the tap. The tap's 400 ms idle runs the looper, which
        // delivers the broadcast before the receiver is removed.
        LocalBroadcastManager.getInstance(viewer).registerReceiver(receiver, IntentFilter("MARKUP_SLIDESHOW_SELECTED"))
        SampleViewer.tap(viewer, slideshow)
        LocalBroadcastManager.getInstance(viewer).unregisterReceiver(receiver)
        // single() fails if the tap sent no broadcast or more than one.
        val slideIndex = sent.single()

        // This takes the intent the viewer started after getting the broadcast.
        val opened = shadowOf(viewer).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, opened.component!!.className)
        // The gallery reads its asset from the "ovAsset" extra, and the asset's name tells the two
        // slideshows apart.
        assertEquals(name, opened.getParcelableExtra<OVAsset>("ovAsset")!!.name)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, opened).setup().get()
        // The gallery must open on the slide that was broadcast.
        assertEquals(slideIndex, gallery.findViewById<ViewPager>(R.id.galleryViewPager)!!.currentItem)
        // The gallery is finished so it does not linger into the next tap.
        gallery.finish()
        return slideIndex
    }

    @Test
    fun fullScreenSlideshowTapOpensTheGalleryAtThatSlide() {
        val viewer = SampleViewer.open("Media:1").get()
        SampleViewer.dismissSectionPicker(viewer)
        val flipper = SampleViewer.markupViews<SlideshowViewFlipper>(viewer).single()
        val manual = SampleViewer.markupViews<ManualSlideshow>(viewer).single()

        // After 2010 ms the auto slideshow has stayed its 2 s on the first slide and moved to
        // slide 1.
        SampleViewer.idle(2010)
        assertEquals(1, tapOpensGallery(viewer, flipper, "Auto slideshow (fade)"))

        val pager = manual.findViewById<ViewPager>(R.id.manualSlideshowViewPager)!!
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        SampleViewer.idle(500)
        // After the drag the manual slideshow is on item 1, so the gallery opens there.
        assertEquals(1, tapOpensGallery(viewer, manual, "Manual slideshow"))

        // Still so after the page has been far enough away to be disposed, and comes back.
        SampleViewer.swipeTo(viewer, 2)
        SampleViewer.swipeTo(viewer, 3)
        // Going out to page 3 and back takes Media:1 far enough away for its page to be disposed,
        // and then back again.
        SampleViewer.swipeTo(viewer, 2)
        SampleViewer.swipeTo(viewer, 1)
        // Page 1 is a section's first page, so the section picker shows again and must be hidden
        // before the tap.
        SampleViewer.dismissSectionPicker(viewer)
        // Here the index is not pinned down. The check is only that exactly one broadcast is sent
        // and that the gallery opens at it.
        tapOpensGallery(viewer, flipper, "Auto slideshow (fade)")

        // A tap on a disposed manual slideshow opens nothing.
        manual.dispose()
        SampleViewer.tap(viewer, manual)
        // Null means the tap started no activity.
        assertNull(shadowOf(viewer).nextStartedActivity)
        viewer.closeViewer()
    }
}
