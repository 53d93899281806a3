/*
 * Hosts one full-size WebView inside a BaseMarkup and loads a markup's HTML file from disk into
 * it. Every constructor applies the same WebView setup and adds it as a child. create picks the
 * file and loads it, and isCurrent and isNotCurrent only toggle visibility.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup

import java.io.File

@SuppressLint("SetJavaScriptEnabled")
class HtmlBundleView : BaseMarkup {

    /**
     * Created during property initialization, after the superclass constructor has run, so context
     * is already available to every constructor body.
     */
    private var webView = WebView(context)

    constructor(context: Context) : super(context) {
        webView.isScrollContainer = false
        webView.settings.setJavaScriptEnabled(true)
        webView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        addView(webView)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        webView.isScrollContainer = false
        webView.settings.setJavaScriptEnabled(true)
        webView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        addView(webView)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        webView.isScrollContainer = false
        webView.settings.setJavaScriptEnabled(true)
        webView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        addView(webView)
    }

    override fun dispose() {
    }

    /**
     * Does nothing, not even setting ovMarkup, when the markup has no asset.
     */
    fun create(markup: OVMarkup, basePath: String) {
        markup.asset?.let {
            val assetPath = File(basePath, it.value)
            // The file chosen depends on the current orientation and on the is_phone resource
            // flag, both read once when create is called.
            val loadPath = it.getHtmlFilePath(assetPath, markup, (resources.configuration.orientation == ORIENTATION_LANDSCAPE), resources.getBoolean(R.bool.is_phone))
            webView.loadUrl("file://$loadPath")
            this.ovMarkup = markup
        }
    }

    override fun isCurrent(isMarkupVisible: Boolean) {
        visibility = View.VISIBLE
    }

    override fun isNotCurrent() {
        visibility = View.GONE
    }
}
