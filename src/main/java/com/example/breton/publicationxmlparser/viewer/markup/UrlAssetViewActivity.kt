/*
 * Shows the page at the "url" extra of the launching intent in a WebView with JavaScript turned
 * on. When the "showToolbar" extra is true, a toolbar is shown with the "title" extra and a close
 * icon. Leaving by the toolbar's up button or by back finishes with RESULT_CANCELED.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient

import com.example.breton.publicationxmlparser.BaseActivity
import com.example.breton.publicationxmlparser.R

class UrlAssetViewActivity : BaseActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView adds content, or the call
        // throws.
        window.requestFeature(Window.FEATURE_ACTION_BAR)

        setContentView(R.layout.activity_url_asset_view)

        if (intent.getBooleanExtra("showToolbar", false)) {
            setupToolbar()
        }

        val url = intent.getStringExtra("url")

        val webView: WebView = findViewById(R.id.urlAssetWebView)
        // With a WebViewClient set, links open inside this WebView rather than in another app.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(url)
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.urlAssetToolbar)
        toolbar.visibility = View.VISIBLE

        findViewById<Toolbar>(R.id.urlAssetToolbar).setTitleTextColor(Color.WHITE)
        // The toolbar becomes the support action bar, so the supportActionBar calls below act on
        // it.
        setSupportActionBar(findViewById<Toolbar>(R.id.urlAssetToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra("title")
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_close_white)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up and back both return RESULT_CANCELED with an empty Intent, so the caller sees the
        // same result either way.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        return false
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }
}
