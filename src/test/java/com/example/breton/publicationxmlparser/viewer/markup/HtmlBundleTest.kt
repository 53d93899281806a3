/*
 * Opens the sample viewer on Front:3, where one HTML bundle markup shows as an overlay and another
 * opens HtmlBundleActivity. The two overlay tests run the same helper under different
 * configurations and compare only the end of the loaded URL, because the publication folder lies
 * under the app's storage. The full-screen test builds the article activity from the recorded
 * intent and calls the JavaScript interface methods directly, as the page's script would. It
 * checks the tracking broadcast, the gallery intent, and that a chosen font size is used again
 * when the article reopens.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.view.View
import android.webkit.WebView
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/** The HTML bundles on the sample's page Front:3: an overlay on the page and an article opened full screen. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HtmlBundleTest {

    /** The file the overlay on Front:3 loads. */
    private fun overlayUrl(): String {
        val viewer = SampleViewer.open().get()
        SampleViewer.swipeTo(viewer, 3)
        val overlay = SampleViewer.markupViews<HtmlBundleView>(viewer).single()
        assertEquals(View.VISIBLE, overlay.visibility)
        // The bundle view's first child is its WebView, and the Robolectric shadow keeps the last
        // URL passed to loadUrl.
        val url = shadowOf(overlay.getChildAt(0) as WebView).lastLoadedUrl
        viewer.closeViewer()
        return url
    }

    @Test
    fun overlayOnAPhoneInPortraitFallsBackToIndex() {
        val url = overlayUrl()
        // Passing the URL as the message shows all of it if the suffix check fails.
        assertTrue(url, url.endsWith("/sample-ltr-0001/html/overlay/index.html"))
    }

    @Test
    @Config(qualifiers = "land")
    fun overlayOnAPhoneInLandscapeUsesItsOwnFile() {
        val url = overlayUrl()
        assertTrue(url, url.endsWith("/sample-ltr-0001/html/overlay/phone-landscape.html"))
    }

    @Test
    fun fullScreenBundleLoadsWithTheBridgeAndAnswersIt() {
        val viewer = SampleViewer.open().get()
        SampleViewer.swipeTo(viewer, 3)
        SampleViewer.dismissSectionPicker(viewer)
        val pubDir = File(Util.getPublicationDirectory(viewer), SampleViewer.GUID)
        val bridgeFile = File(pubDir, "html/tools/lib/miradobridge.js")
        // Overwrites the publication's bridge script with other content, so the check below shows
        // that opening the article puts the app's asset copy back in place.
        bridgeFile.writeText("// an older bridge")

        SampleViewer.tapMarkup(viewer, "m-html-article")
        val opened = shadowOf(viewer).nextStartedActivity
        assertEquals(HtmlBundleActivity::class.java.name, opened.component!!.className)
        val article = Robolectric.buildActivity(HtmlBundleActivity::class.java, opened).setup().get()

        assertEquals(viewer.assets.open("miradobridge.js").reader().readText(), bridgeFile.readText())
        val webView = article.findViewById<WebView>(R.id.htmlBundleWebView)!!
        // The article's index.html opens with the font size as a query parameter, which is medium
        // while none has been chosen.
        assertEquals("file://$pubDir/html/article/index.html?fontsize=medium", shadowOf(webView).lastLoadedUrl)

        // The page's calls, as miradobridge.js makes them.
        val bridge = shadowOf(webView).getJavascriptInterface("MIRADOINTERFACE") as HtmlBundleActivity.MiradoBridgeInterface
        val tracked = mutableListOf<String>()
        LocalBroadcastManager.getInstance(article).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { tracked.add(intent.getStringExtra("event")!!) }
        }, IntentFilter("OEWA_TRACK_EVENT"))
        // A track event reaches the app as a local OEWA_TRACK_EVENT broadcast carrying the string
        // under event, and idling delivers it.
        bridge.onTrackEvent("sample-ltr-0001/article")
        SampleViewer.idle(0)
        assertEquals(listOf("sample-ltr-0001/article"), tracked)

        // The slide index arrives as a string, and 1 opens the gallery on the second slide of the
        // fade slideshow.
        bridge.onSlideshowTapped("1")
        val galleryIntent = shadowOf(article).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, galleryIntent.component!!.className)
        assertEquals("Auto slideshow (fade)", galleryIntent.getParcelableExtra<OVAsset>("ovAsset")!!.name)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, galleryIntent).setup().get()
        assertEquals(1, gallery.findViewById<ViewPager>(R.id.galleryViewPager)!!.currentItem)

        // The large size is remembered, so the same intent opened again loads the article with
        // fontsize=large.
        bridge.onFontsizeChanged("large")
        bridge.onCloseArticle()
        assertTrue(article.isFinishing)

        val reopened = Robolectric.buildActivity(HtmlBundleActivity::class.java, opened).setup().get()
        assertEquals("file://$pubDir/html/article/index.html?fontsize=large",
                shadowOf(reopened.findViewById<WebView>(R.id.htmlBundleWebView)!!).lastLoadedUrl)
        viewer.closeViewer()
    }
}
