/*
 * Builds the content view for one settings entry, chosen by the SettingModel passed in the
 * fragment's arguments. onCreate reads the model, then onCreateView switches on its lowercased id
 * to return a custom view, a WebView, an inflated layout or a fallback layout showing the
 * description. On print validation screens the fragment registers itself as the listener, so a
 * validation change recreates the host activity and onCreateView picks the matching view again.
 * The argument key shared by the list and detail activities is also declared here.
 */
@file:JvmName("SettingDetailFragmentKt")

package com.example.breton.publicationxmlparser.settings

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.autodelete.AutoDeleteView
import com.example.breton.publicationxmlparser.autodownload.AutoDownloadView
import com.example.breton.publicationxmlparser.autoopen.AutoOpenView
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.config.HelpPageManager
import com.example.breton.publicationxmlparser.printvalidation.ExternalSubscriptionValidator
import com.example.breton.publicationxmlparser.printvalidation.PrintValidatedView
import com.example.breton.publicationxmlparser.printvalidation.PrintValidationListener
import com.example.breton.publicationxmlparser.printvalidation.PrintValidationView
import com.example.breton.publicationxmlparser.push.PushNotificationSettingsView
import com.example.breton.publicationxmlparser.store.WebViewActivity

/**
 * A fragment representing a single Setting detail screen.
 * This fragment is either contained in a [SettingListActivity]
 * in two-pane mode (on larger screen devices) or self-contained
 * on handsets.
 */
class SettingDetailFragment : Fragment(), PrintValidationListener {

    /**
     * Stays null when the arguments lack the key, which sends onCreateView to the fallback layout.
     */
    private var settingModel: SettingModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if the fragment was created without any arguments bundle, so callers must
        // always set arguments before adding it.
        if (arguments!!.containsKey(ARG_SETTING_MODEL)) {
            @Suppress("DEPRECATION")
            settingModel = arguments!!.getParcelable(ARG_SETTING_MODEL)
        }
    }

    /**
     * Both WebView branches below turn JavaScript on, so the lint warning is silenced for the
     * whole method.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Lowercasing makes the id match case-insensitively; a null model or id gives null, which
        // matches no branch and falls through to the default layout.
        when (settingModel?.id?.toLowerCase()){
            "print_validation" -> {
                // The current validation state decides the screen: a validated subscription shows
                // its status view, otherwise the entry form is shown.
                if (ExternalSubscriptionValidator.isValidated) {
                    return PrintValidatedView(context).apply {
                        setOnValidationChangeListener(this@SettingDetailFragment)
                    }
                }
                else {
                    return PrintValidationView(context).apply {
                        setOnPrintValidationListener(this@SettingDetailFragment)
                    }
                }
            }
            "auto_delete" -> {
                return AutoDeleteView(context)
            }
            "auto_download" -> {
                return AutoDownloadView(context)
            }
            "account" -> {
                // The account entry reuses the about layout and fills only its version label.
                val rootView = inflater!!.inflate(R.layout.layout_about, container, false)
                val versionNameTextView : TextView = rootView.findViewById(R.id.aboutVersionTextView)
                // The version text is a literal, so it changes only when this line is edited.
                versionNameTextView.text = "9.2.51"
                return rootView
            }
            "push_notifications" -> {
                return PushNotificationSettingsView(context)
            }
            "help" -> {
                val webView = WebView(context).apply {
                    // MATCH_PARENT in both directions makes the page fill the whole detail
                    // container.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    settings.javaScriptEnabled = true

                    // The help address comes from HelpPageManager, looked up by the help name in
                    // the app properties.
                    loadUrl(HelpPageManager.getHelpUrl(AppPropertiesManager.helpName))
                }

                return webView
            }
            "about" -> {
                val webView = WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    settings.javaScriptEnabled = true
                    // This page is bundled in the app's assets, so it loads without a network
                    // connection.
                    loadUrl("file:///android_asset/homeScreen/index.html")
                }
                return webView
            }
            "auto_open" -> return AutoOpenView(context)
            else -> {}
        }

        // For any other setting, inflate the default layout
        // and show the setting's description
        val rootView = inflater!!.inflate(R.layout.setting_detail, container, false)
        val settingsDetailTextView : TextView = rootView.findViewById(R.id.settingsDetailTextView)
        // A null model leaves the text view empty.
        settingsDetailTextView.text = settingModel?.description

        return rootView
    }

    override fun onChanged() {
        // Recreating the activity rebuilds this fragment from its saved arguments, so the
        // validated or unvalidated view is chosen again from the new state.
        activity!!.recreate()
    }

    override fun onInfoButton() {
        val infoUrl = ""
        if (infoUrl.isNullOrBlank()) return
        // open the info page in a webview
        val intent = Intent(context!!.applicationContext, WebViewActivity::class.java).apply {
            putExtra("url", infoUrl)
        }
        startActivity(intent)
    }
}

/**
 * Key under which the [SettingModel] is passed to the setting detail screens.
 */
const val ARG_SETTING_MODEL = "item_id"
