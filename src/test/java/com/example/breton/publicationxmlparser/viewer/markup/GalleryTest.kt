/*
 * Follows a tap on the full-screen-only slideshow markup into GalleryActivity and checks what the
 * gallery shows and how its chrome reacts. Under Robolectric the viewer's startActivity is only
 * recorded, so the test builds the gallery from the recorded intent and idles the main looper. It
 * checks the first slide's caption and watermark, switches to the thumbnail strip through the menu
 * and picks a slide there. Finally it toggles the chrome with taps on the pager and leaves through
 * the home item.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.breton.publicationxmlparser.R
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The gallery, opened by a tap on the sample's full-screen-only premium slideshow on Media:2. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class GalleryTest {

    @Test
    fun galleryShowsSlidesWithCaptionsWatermarkThumbnailsAndChrome() {
        val viewer = SampleViewer.open("Media:2").get()
        SampleViewer.tapMarkup(viewer, "m-ss-fsonly")
        val opened = shadowOf(viewer).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, opened.component!!.className)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, opened).setup().get()
        SampleViewer.idle(100)

        val pager = gallery.findViewById<ViewPager>(R.id.galleryViewPager)!!
        // The slideshow has four slides, and the gallery opens at the first one.
        assertEquals(4, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        fun text(id: Int) = gallery.findViewById<TextView>(id)!!.text.toString()
        assertEquals(listOf("Premium one", "Shown only in the gallery.", "Example Publisher"),
                listOf(text(R.id.captionTitle), text(R.id.captionDescription), text(R.id.captionCopyright)))
        // The pager's first child is taken as the slide for item 0.
        val slide = pager.getChildAt(0)
        val picture = slide.findViewById<ImageView>(R.id.galleryImageView)!!
        // The picture is set after layout, so the test polls until the ImageView has a drawable.
        Device.waitFor { picture.drawable != null }
        assertEquals(View.VISIBLE, slide.findViewById<View>(R.id.galleryWatermark)!!.visibility)

        // The menu swaps the caption toolbar for the thumbnail strip; a thumbnail picks its slide.
        val thumbnails = gallery.findViewById<RecyclerView>(R.id.galleryThumbnails)!!
        val bottomToolbar = gallery.findViewById<Toolbar>(R.id.galleryBottomToolbar)!!
        shadowOf(gallery).clickMenuItem(R.id.galleryMenuItemShowThumbs)
        SampleViewer.idle(100)
        assertEquals(View.VISIBLE, thumbnails.visibility)
        assertEquals(View.GONE, bottomToolbar.visibility)
        assertEquals(4, thumbnails.adapter!!.itemCount)
        // The thumbnail at position 1 selects pager item 1 and that slide's caption.
        SampleViewer.tap(gallery, thumbnails.getChildAt(1))
        assertEquals(1, pager.currentItem)
        assertEquals("Premium two", text(R.id.captionTitle))

        // A tap on the slide hides the chrome, another shows it again.
        SampleViewer.tap(gallery, pager)
        assertFalse(gallery.supportActionBar!!.isShowing)
        assertEquals(View.GONE, bottomToolbar.visibility)
        // Hiding the chrome hides the thumbnail strip as well, even though it was showing.
        assertEquals(View.GONE, thumbnails.visibility)
        SampleViewer.tap(gallery, pager)
        assertTrue(gallery.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, bottomToolbar.visibility)

        // The home item finishes the gallery, and the viewer is closed separately.
        shadowOf(gallery).clickMenuItem(android.R.id.home)
        assertTrue(gallery.isFinishing)
        viewer.closeViewer()
    }
}
