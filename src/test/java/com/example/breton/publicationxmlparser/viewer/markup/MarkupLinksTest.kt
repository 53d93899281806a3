/*
 * Opens the sample viewer on its Front section and exercises the markups that link elsewhere, plus
 * the image markup. The first test draws the page view into a recording canvas to see how the url
 * and e-mail markups are painted. It then taps each one and reads the intent the viewer started
 * and the analytics it logged. The goto test jumps to another section and back through the
 * toolbar, and the image test waits for the markup's picture to load.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.config.MarkupImageManager
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The simple markups (url, e-mail, goto) and the image markup on the sample's Front section. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MarkupLinksTest {

    @Test
    fun urlAndEmailMarkupsAreDrawnAndOpenTheirTargets() {
        val viewer = SampleViewer.open().get()
        SampleViewer.dismissSectionPicker(viewer)

        // The e-mail markup is drawn with the icon cached at app start; url has no icon, so its
        // area is filled with the app properties' link colour.
        val pageView = SampleViewer.pageView(viewer)
        val fills = mutableListOf<Int>()
        // Records the paint colour of every drawRect(RectF, Paint) call while still drawing, so
        // the url markup's fill can be found among them.
        val screen = object : Canvas(Bitmap.createBitmap(pageView.width, pageView.height, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(rect: RectF, paint: Paint) {
                fills.add(paint.color)
                super.drawRect(rect, paint)
            }
        }
        pageView.draw(screen)
        // Robolectric's canvas description names each drawn bitmap by its file path, which is how
        // the cached e-mail icon is recognised.
        val drawn = shadowOf(screen).description
        assertTrue(drawn, drawn.contains(MarkupImageManager.getImageForType(OVAsset.TYPE_EMAIL)!!.path))
        val link = AppPropertiesManager.linkColor
        // Alpha is stripped from each fill and the link colour is made opaque, so a translucent
        // fill in the link colour still matches.
        assertTrue(fills.any { Color.rgb(Color.red(it), Color.green(it), Color.blue(it)) == (link or 0xff000000.toInt()) })

        SampleViewer.tapMarkup(viewer, "m-url")
        val web = shadowOf(viewer).nextStartedActivity
        assertEquals(UrlAssetViewActivity::class.java.name, web.component!!.className)
        // The url markup opens UrlAssetViewActivity with the address passed as the url extra.
        assertEquals("https://example.com/", web.getStringExtra("url"))
        SampleViewer.waitForAnalytics("URL_CLICK", "URL=https://example.com/")

        SampleViewer.tapMarkup(viewer, "m-mail")
        val mail = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        // The e-mail markup leaves the app through a plain ACTION_VIEW intent with a mailto
        // address.
        assertEquals("mailto:info@example.com", mail.dataString)
        SampleViewer.waitForAnalytics("EMAIL_CLICK", "EmailAddress=info@example.com")
        viewer.closeViewer()
    }

    @Test
    fun gotoMarkupJumpsAndJumpBackReturns() {
        val viewer = SampleViewer.open().get()
        SampleViewer.swipeTo(viewer, 2)

        SampleViewer.tapMarkup(viewer, "m-goto-media")
        SampleViewer.waitForPage(viewer, "Media:2")
        SampleViewer.waitForAnalytics("GOTO_CLICK", "GoToPage=Media:2")

        // A tap on the page brings up the toolbar, whose "Jump back" returns to the link's page.
        SampleViewer.tapAt(viewer, 5f, 5f)
        val toolbar = viewer.findViewById<Toolbar>(R.id.pageViewerToolbar)!!
        assertTrue(toolbar.menu.findItem(R.id.action_jump_back).isVisible)
        // Jump back is fired through the toolbar menu and returns to the page that held the goto
        // markup, Front:2.
        toolbar.menu.performIdentifierAction(R.id.action_jump_back, 0)
        SampleViewer.waitForPage(viewer, "Front:2")
        viewer.closeViewer()
    }

    @Test
    fun imageMarkupShowsItsPicture() {
        val viewer = SampleViewer.open().get()
        SampleViewer.swipeTo(viewer, 2)

        val image = SampleViewer.markupViews<MarkupImageView>(viewer).single()
        assertEquals("m-image", image.ovMarkup.id)
        val picture = image.getChildAt(0) as ImageView
        // The picture is set after layout, so the test polls until a drawable appears before
        // checking its size.
        Device.waitFor { picture.drawable != null }
        assertTrue(image.isShown && picture.width > 0 && picture.height > 0)
        assertNotNull(picture.drawable)
        viewer.closeViewer()
    }
}
