/*
 * Shows a page bundled in the app's assets inside a WebView with JavaScript turned on. newInstance
 * builds the fragment, onCreateView inflates its layout, and onViewCreated configures the WebView
 * and starts the load.
 */
package com.example.breton.publicationxmlparser

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

class AboutFragment: Fragment() {

    companion object {


        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_about, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout. Setting a plain WebViewClient keeps link navigation inside this WebView instead
        // of handing it to a browser app.
        val webview = getView()!!.findViewById<WebView>(R.id.aboutWebView)
        val webSettings = webview.settings
        webSettings.javaScriptEnabled = true
        getView()!!.findViewById<WebView>(R.id.aboutWebView).webViewClient = WebViewClient()
        getView()!!.findViewById<WebView>(R.id.aboutWebView).loadUrl("file:///android_asset/homeScreen/index.html")
    }



}
