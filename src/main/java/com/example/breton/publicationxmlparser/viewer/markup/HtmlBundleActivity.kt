/*
 * Shows a locally stored HTML article in a WebView and lets the page's JavaScript call back into
 * the app. onCreate first overwrites the article's miradobridge.js with the copy bundled in the
 * app assets. It then appends the saved font size as a query parameter and loads the page, while a
 * WebChromeClient drives the progress bar. The page reaches MiradoBridgeInterface as
 * MIRADOINTERFACE to forward tracking events as local broadcasts, open GalleryActivity at a slide,
 * save a new font size that onCreate reads next time, or close the activity.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.edit
import com.example.breton.publicationxmlparser.util.set
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset

import java.io.File
import java.io.InputStream
import java.io.OutputStream

import kotlin.io.copyTo

class HtmlBundleActivity : AppCompatActivity() {

    private val DEBUG_TAG = "HtmlActivity"

    /**
     * Preferences file shared by onCreate and onFontsizeChanged, so a size saved by the page
     * applies the next time an article opens.
     */
    private val KEY_FONTSIZE_PREF = "kFontSizePref"
    val KEY_FONTSIZE_KEY = "kFontSizeKey"

    /**
     * Inner so its methods can read this activity's launch intent and call startActivity and
     * finish on it.
     */
    inner class MiradoBridgeInterface(val context: Context) {
        @JavascriptInterface
        fun onReady() {
            Dlog.d(DEBUG_TAG, "onReady()")
        }

        @JavascriptInterface
        fun onTrackEvent(cp: String) {
            Dlog.d(DEBUG_TAG, "track value = $cp")
            // Only receivers registered in this app's process for this action get the event
            // string.
            val intent = Intent("OEWA_TRACK_EVENT")
            intent.putExtra("event", cp)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        @JavascriptInterface
        fun onSlideshowTapped(slideNumber: String) {
            val intent = Intent(context, GalleryActivity::class.java)
            // Passes on the "ovAsset" and "pubDirPath" extras this activity was started with, so
            // the gallery opens the same asset, at the slide the page sent as a String.
            val ovAsset = this@HtmlBundleActivity.intent.getParcelableExtra<OVAsset>("ovAsset")
            val pubDirPath = this@HtmlBundleActivity.intent.getStringExtra("pubDirPath")
            intent.putExtra("ovAsset", ovAsset)
            // A slide value that is not an integer makes toInt throw NumberFormatException.
            intent.putExtra("slideIndex", slideNumber.toInt())
            intent.putExtra("pubDirPath", pubDirPath)
            this@HtmlBundleActivity.startActivity(intent)
        }

        @JavascriptInterface
        fun onFontsizeChanged(fontsize: String) {
            val sp = this@HtmlBundleActivity.getSharedPreferences(KEY_FONTSIZE_PREF, Context.MODE_PRIVATE)
            sp.edit {
                set(KEY_FONTSIZE_KEY to fontsize)
            }
        }

        @JavascriptInterface
        fun onCloseArticle() {
            this@HtmlBundleActivity.finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html_bundle)
        //Bundle incoming: path to html
        val urlPath = intent.getStringExtra("url")
        // Runs before loadUrl so the page picks up the bundled script; an I/O exception here
        // propagates out of onCreate and nothing is loaded.
        copyUpdatedBridgeJs(urlPath)
        val sp = getSharedPreferences(KEY_FONTSIZE_PREF, Context.MODE_PRIVATE)
        val fontsize = sp.getString(KEY_FONTSIZE_KEY, "medium")
        val urlPlusFontsize = "$urlPath?fontsize=$fontsize"

        //find the loading progressbar
        val progress = findViewById<ProgressBar>(R.id.htmBundleLoadProgress)
        // Indeterminate until the first progress value arrives; max 100 matches the 0..100 range
        // that onProgressChanged reports.
        progress?.let { it.isIndeterminate = true }
        findViewById<ProgressBar>(R.id.htmBundleLoadProgress)?.let { it.visibility = View.VISIBLE }
        findViewById<ProgressBar>(R.id.htmBundleLoadProgress)?.let { it.max = 100 }

        //findWebview and setup
        findViewById<WebView>(R.id.htmlBundleWebView)?.let { it.settings?.setJavaScriptEnabled(true) }
        //MIRADOINTERFACE, accessible via JavaScript.
        findViewById<WebView>(R.id.htmlBundleWebView)?.addJavascriptInterface(MiradoBridgeInterface(this), "MIRADOINTERFACE")
        findViewById<WebView>(R.id.htmlBundleWebView)?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The first callback switches to a determinate bar; at 100 the bar is hidden, and
                // INVISIBLE keeps its layout space.
                findViewById<ProgressBar>(R.id.htmBundleLoadProgress)?.let { it.isIndeterminate = false }
                findViewById<ProgressBar>(R.id.htmBundleLoadProgress)?.let { it.progress = newProgress }
                if (findViewById<ProgressBar>(R.id.htmBundleLoadProgress)?.progress == 100) {
                    findViewById<ProgressBar>(R.id.htmBundleLoadProgress)?.let { it.visibility = View.INVISIBLE }
                }
            }
        }
        //LOAD URL
        findViewById<WebView>(R.id.htmlBundleWebView)?.loadUrl(urlPlusFontsize)
    }

    /**
     * Both streams are closed in finally whether the copy succeeds or throws; the exception itself
     * is not caught.
     */
    private fun copyUpdatedBridgeJs(url: String) {
        var dstStream: OutputStream? = null
        var srcStream: InputStream? = null
        try {
            val miradoBridgeFile = File(url.removePrefix("file://").substringBeforeLast("/") + "/../tools/lib/miradobridge.js")
            srcStream = assets.open("miradobridge.js")
            dstStream = miradoBridgeFile.outputStream()
            srcStream.copyTo(dstStream)
        } finally {
            dstStream?.close()
            srcStream?.close()
        }
    }

}
