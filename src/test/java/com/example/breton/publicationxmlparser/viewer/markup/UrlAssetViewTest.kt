/*
 * Starts UrlAssetViewActivity from two intents, as a URL markup opens it and as the viewer's help
 * opens it. It checks the URL the WebView loads, whether the toolbar shows and its title, and that
 * back or the toolbar's up button finishes the activity with RESULT_CANCELED. Device.boot runs
 * first because it creates the application and gives it its device id.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import com.example.breton.publicationxmlparser.R
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UrlAssetViewTest {

    @Test
    fun webPageWithAndWithoutToolbarClosesOnUpAndBack() {
        Device.boot()
        val app = RuntimeEnvironment.getApplication()

        // As a URL markup opens it: the page alone; back closes it.
        val link = Robolectric.buildActivity(UrlAssetViewActivity::class.java,
                Intent(app, UrlAssetViewActivity::class.java).putExtra("url", "https://example.com/")).setup().get()
        // The WebView shadow keeps the last URL loaded, which must be the "url" extra as passed.
        assertEquals("https://example.com/", shadowOf(link.findViewById<WebView>(R.id.urlAssetWebView)!!).lastLoadedUrl)
        // With no "showToolbar" extra the toolbar is GONE.
        assertEquals(View.GONE, link.findViewById<View>(R.id.urlAssetToolbar)!!.visibility)
        link.onBackPressed()
        assertTrue(link.isFinishing)
        // Nothing set a result, so it stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(link).resultCode)

        // As the viewer's help opens it: with a toolbar, its title and a close button as up.
        val help = Robolectric.buildActivity(UrlAssetViewActivity::class.java,
                Intent(app, UrlAssetViewActivity::class.java).putExtra("url", "file:///android_asset/homeScreen/index.html")
                        .putExtra("showToolbar", true).putExtra("title", "Help")).setup().get()
        val toolbar = help.findViewById<Toolbar>(R.id.urlAssetToolbar)!!
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals("Help", toolbar.title.toString())
        // The up button is the toolbar's only ImageButton child; single() fails if there are none
        // or several.
        val up = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single()
        up.performClick()
        assertTrue(help.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(help).resultCode)
    }
}
