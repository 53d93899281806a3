/*
 * Hosts the portal website in a WebView with JavaScript, DOM storage, app cache and cookies turned
 * on. When the view is created, it loads either a URL waiting in StorefrontPrefs.pushedURL or the
 * portal address from AppPropertiesManager. navigateTo writes to that same pref, so a URL given
 * before the view exists can still be shown later. goBack and the inner Client keep the action
 * bar's up button in step with the WebView history, and Client hands certain links to outside
 * apps.
 */
package com.example.breton.publicationxmlparser

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.store.StorefrontPrefs

class PortalFragment: Fragment() {
    /**
     * Empty until onViewCreated copies it from AppPropertiesManager.
     */
    private  var portalUrl:String = ""

    companion object {


        fun newInstance(): PortalFragment {
            return PortalFragment()
        }

    }

    /**
     * The URL is stored in StorefrontPrefs before loading and cleared only once loadUrl has been
     * called; a portal whose view is not created yet loads it in onViewCreated.
     */
    fun navigateTo(url:String) {
        StorefrontPrefs.pushedURL =url
        // Example: if navigateTo is called before onCreateView, getView() is null and the URL
        // stays in the pref. onViewCreated then loads it, but only when
        // BuildConfig.OPENS_PUSH_URL_IN_PORTAL is true; otherwise it loads the portal address and
        // the pref stays set.
        if (getView()?.findViewById<WebView>(R.id.portalWebview) != null) {
            getView()!!.findViewById<WebView>(R.id.portalWebview).loadUrl(StorefrontPrefs.pushedURL)
            StorefrontPrefs.pushedURL = ""
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_portal, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        portalUrl = AppPropertiesManager.portalUrl


        // CookieManager.getInstance returns one process-wide manager, so accepting cookies here
        // applies to every WebView in the app.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val webview = getView()!!.findViewById<WebView>(R.id.portalWebview)
        val webSettings = webview.settings
        webSettings.javaScriptEnabled = true
        getView()!!.findViewById<WebView>(R.id.portalWebview).settings.setAppCacheEnabled(true)
        getView()!!.findViewById<WebView>(R.id.portalWebview).settings.domStorageEnabled = true
        getView()!!.findViewById<WebView>(R.id.portalWebview).webViewClient = Client()

        // A waiting pushed URL takes priority over the portal address. It is cleared once loaded,
        // so the next view creation, for example after a configuration change, shows the portal
        // address again.
        if (BuildConfig.OPENS_PUSH_URL_IN_PORTAL && StorefrontPrefs.pushedURL.length > 0) {

            getView()!!.findViewById<WebView>(R.id.portalWebview).loadUrl(StorefrontPrefs.pushedURL)
            StorefrontPrefs.pushedURL= ""

        } else {

            getView()!!.findViewById<WebView>(R.id.portalWebview).loadUrl(portalUrl)

        }
    }


    /**
     * Returns true when the WebView had history and stepped back, and false so the caller can
     * handle Back itself. It first inspects the entry one step back: if that URL contains the
     * matched host string, the up button is hidden; otherwise the button follows canGoBack.
     * canGoBack is read before goBack runs, so it describes the current page's history, not the
     * target's.
     */
    fun goBack(): Boolean {

        if (getView()!!.findViewById<WebView>(R.id.portalWebview).canGoBack()) {
            val mWebBackForwardList = getView()!!.findViewById<WebView>(R.id.portalWebview).copyBackForwardList()
            if (mWebBackForwardList.getCurrentIndex() > 0) {
                val item = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1)
                val url = item.getUrl()
                if (url.indexOf("news.example") > -1) {
                    // back button should be hidden here
                    val actionBar = (activity as BaseActivity).supportActionBar
                    actionBar?.setDisplayHomeAsUpEnabled(false)
                }
                else {
                    val actionBar = (activity as BaseActivity).supportActionBar
                    actionBar?.setDisplayHomeAsUpEnabled(getView()!!.findViewById<WebView>(R.id.portalWebview).canGoBack())
                }

            }
            else {
                val actionBar = (activity as BaseActivity).supportActionBar
                actionBar?.setDisplayHomeAsUpEnabled(getView()!!.findViewById<WebView>(R.id.portalWebview).canGoBack())
            }

            getView()!!.findViewById<WebView>(R.id.portalWebview)?.goBack()
            return true
        }
        return false
    }


    /**
     * Receives page and navigation events for the portal WebView and reaches the fragment's view
     * and activity through the outer instance.
     */
    inner class Client : WebViewClient() {

        /*
         * Updates the up button once the new page has become visible
         */
        override fun onPageCommitVisible(view:WebView?,url:String?) {

            val webView = this@PortalFragment.getView()!!.findViewById<WebView>(R.id.portalWebview)

            if (webView != null) {
                val urlWebViewCache = webView.url
                if (urlWebViewCache != null && urlWebViewCache.indexOf("news.example") == -1 ) {

                    val actionBar = (this@PortalFragment.activity as BaseActivity).supportActionBar
                    actionBar?.setDisplayHomeAsUpEnabled(this@PortalFragment.getView()!!.findViewById<WebView>(R.id.portalWebview).canGoBack())

                }
            }
            super.onPageCommitVisible(view,url)
        }

        /**
         * This String form is the callback the system uses below API 24. Returning true stops the
         * WebView from loading the URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

            /*
             * Override URLs and send to Intent in API < 24
             */
            if (url != null && shouldOverride(url)) {
                openExternal(url)
                return true
            }
            
            return super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(24)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            /*
             * Override URLs and send to Intent in API >= 24
             */
            val url = request?.url.toString()
            if (shouldOverride(url)) {
                openExternal(url)
                return true
            }

            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * The domain is matched anywhere in the URL, including in query strings. The "mailto"
         * prefix check is case-sensitive: "mailto:a@b" matches, "MAILTO:a@b" does not.
         */
        private fun shouldOverride(url: String): Boolean {
            return url.contains("addthis.com") || url.startsWith("mailto")

        }

        /**
         * Sends the URL to whichever app handles ACTION_VIEW for it. Callers return true
         * afterwards, so the portal page stays where it was.
         */
        private fun openExternal(url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            startActivity(intent)
        }


    }



}
