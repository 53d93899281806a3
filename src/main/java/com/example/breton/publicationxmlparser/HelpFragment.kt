/*
 * Shows the app's help page in a JavaScript-enabled WebView. The address comes from
 * HelpPageManager, looked up by the help name that AppPropertiesManager holds. Both are
 * initialised in App at start-up, before any view can be created.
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
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.config.HelpPageManager

class HelpFragment: Fragment() {

    companion object {


        fun newInstance(): HelpFragment {
            return HelpFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_help, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val webview = getView()!!.findViewById<WebView>(R.id.helpWebView)
        val webSettings = webview.settings
        webSettings.javaScriptEnabled = true
        getView()!!.findViewById<WebView>(R.id.helpWebView).webViewClient = WebViewClient()
        // The URL is resolved each time the view is created. A change to
        // AppPropertiesManager.helpName therefore shows up the next time this view is built, not
        // in a page that is already displayed.
        val helpUrl = HelpPageManager.getHelpUrl(AppPropertiesManager.helpName)
        getView()!!.findViewById<WebView>(R.id.helpWebView).loadUrl(helpUrl)
    }


}
