/*
 * Fetches a JSON app-properties document from one of two endpoints chosen by a build flag and
 * caches the raw text in private preferences under the current storefront user. It then flattens
 * selected fields into typed preference entries, which the getters read back with fallbacks. init
 * must run first, because it fills both lateinit fields, and a getter used earlier throws.
 * Download and parsing run on an AsyncTask worker thread, and the raw JSON is saved before
 * parsing, so a failed fetch reparses whatever was cached earlier for that user. A local broadcast
 * follows each attempt.
 */
package com.example.breton.publicationxmlparser.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.AsyncTask
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.util.string
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Only the application context is kept, taken in init, so this long-lived singleton holds no
 * Activity.
 */
@SuppressLint("StaticFieldLeak")
object AppPropertiesManager {

    /**
     * Holds both the raw JSON, keyed by the current user value from StorefrontPrefs, and every
     * parsed entry.
     */
    lateinit var appPropPrefs: SharedPreferences
    lateinit var context: android.content.Context

    fun init(ctx: android.content.Context) {
        context = ctx.applicationContext
        appPropPrefs = ctx.getSharedPreferences("APP_PROPERTIES_PREFERENCES_KEY", Context.MODE_PRIVATE)
        update()
    }

    /**
     * Each call starts a new task, so every call writes the cache again and sends its own
     * broadcast.
     */
    fun update() {
        var url: URL? = null
        try {
            if (BuildConfig.IS_ZENCART) {
                url = URL("http://publisher.example/zen-cart/ovplugin/get_app_properties.php")
            } else {
                url = URL("http://publisher.example/zen-cart/properties")
            }
        } catch (e: MalformedURLException) {
            // A malformed address leaves url null, so no task starts and no broadcast is sent.
            Log.e("[AppPropsManager]", e.message)
        }

        url?.let {
            DownloadAppPropertiesTask().execute(it)
        }
    }

    private class DownloadAppPropertiesTask : AsyncTask<URL, Void, Void>() {

        /**
         * Only params[0] is used. An IOException from connecting or reading is printed and
         * swallowed, and parsing still runs against whatever string is stored.
         */
        override fun doInBackground(vararg params: URL): Void? {
            val url = params[0]

            try {
                val connection = url.openConnection() as HttpURLConnection
                val inputStream = connection.inputStream

                val jsonString = inputStream.string()
                val editor = appPropPrefs.edit()
                // The body is stored under the current user's key, so each user keeps a separate
                // copy. apply updates the in-memory preferences at once, which lets
                // parseAppProperties read the new text right after.
                editor.putString(StorefrontPrefs.getCurrentUser(), jsonString)
                editor.apply()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            parseAppProperties()

            return null
        }

        /**
         * This runs on the main thread after doInBackground returns, even when the fetch failed,
         * so the broadcast only means that an update attempt ended.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)

            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("APP_PROPERTIES_UPDATED"))
        }

        private fun parseAppProperties() {
            val userKey = StorefrontPrefs.getCurrentUser()
            // With nothing cached, the fallback empty string fails JSONObject parsing. The error
            // is logged and the method returns without touching preferences.
            val jsonString = appPropPrefs.getString(userKey, "")

            var rootObject: JSONObject? = null
            try {
                rootObject = JSONObject(jsonString)
            } catch (e: JSONException) {
                Log.e("[AppPropsManager]", "parseAppProperties() :: " + e.localizedMessage)
            }

            if (rootObject == null) { return }

            // One editor collects both groups. If app_properties is missing, nothing is written.
            // If only the account object is missing, the root fields put so far are still applied
            // at the end.
            val editor = appPropPrefs.edit()
            try {
                // parse the app_properties object
                val appProperties = rootObject.getJSONObject("app_properties")
                parseRootAppProperties(editor, appProperties)

                // parse the my_com_utusan_nativeandroid object
                val accountAppProperties = appProperties.getJSONObject("my_com_utusan_nativeandroid")
                parseAccountAppProperties(editor, accountAppProperties)
            } catch (e: JSONException) {
                Log.e("[AppPropsManager]", "parseAppProperties() - parseRootAppProperties :: " + e.localizedMessage)
            }

            editor.apply()
        }

        /**
         * Each field has its own try, so one missing or mistyped key doesn't stop the others. A
         * missing key has one of three outcomes: a fallback is written, the entry is removed by
         * putting null, or (for help page, print subscription and fade delay) the earlier stored
         * value is left in place.
         */
        private fun parseAccountAppProperties(editor: SharedPreferences.Editor, account_properties: JSONObject) {

            try {
                editor.putString("storefront_ad_url", account_properties.getString("storefront_ad_url"))
            } catch (e: JSONException) {
                editor.putString("storefront_ad_url", null)
            }

            // Portal Url
            try {
                editor.putString("portal_url", account_properties.getString("portal_url"))
            } catch (e: JSONException) {
                // A missing portal_url stores a fixed fallback address instead of removing the
                // entry.
                editor.putString("portal_url", "https://google.com")
            }

            // Help Page
            try {
                val helpName = account_properties.getString("help_page_zip_us")
                // An empty name skips the download, and a page that already exists is not fetched
                // again. The name is stored in either case.
                if (!helpName.isEmpty() && !HelpPageManager.helpPageExists(helpName)) {
                    HelpPageManager.downloadHelp(helpName)
                }

                editor.putString("help_page_zip_us", helpName)
            } catch (e: JSONException) {
            }

            // Auto Delete Options
            try {
                val options = HashSet<String>()
                val auto_delete_options = account_properties.getJSONObject("auto_delete_options")
                val keys = auto_delete_options.keys()
                while (keys.hasNext()) {
                    // The set is built from the object's values, not its keys, so
                    // {"a":"7","b":"30"} stores {"7","30"} and duplicates collapse. A missing
                    // object removes the entry, and the getter then returns an empty set.
                    options.add(auto_delete_options.get(keys.next()) as String)
                }
                editor.putStringSet("auto_delete_options", options)
            } catch (e: JSONException) {
                editor.putStringSet("auto_delete_options", null)
            }

            // If Audio is allowed to play continuously
            try {
                editor.putBoolean("audio_plays_continuously", account_properties.getBoolean("audio_plays_continuously"))
            } catch (e: JSONException) {
                editor.putBoolean("audio_plays_continuously", false)
            }

            // print subscription type
            try {
                val print_sub_type = account_properties.getString("print_sub_type")
                editor.putString("print_sub_type", print_sub_type)
            } catch (e: JSONException) {
            }
            // print subscription lookback
            try {
                val print_sub_lookback = account_properties.getString("print_sub_lookback")
                editor.putString("print_sub_lookback", print_sub_lookback)
            } catch (e: JSONException) {
            }

            // if we have the markup_fade_delay
            try {
                val markupFadeDelay = account_properties.getInt("markup_fade_delay")
                editor.putInt("markup_fade_delay", markupFadeDelay)
            } catch (e: JSONException) {
            }

            // commit synchronously writes, on the worker thread, every change made so far on this
            // shared editor, including those from parseRootAppProperties.
            editor.commit()
        }

        /**
         * A color falls back to transparent when its object or any of its four channels is
         * missing, because the helper's JSONException lands in the same catch. Highlighting
         * defaults to on.
         */
        private fun parseRootAppProperties(editor: SharedPreferences.Editor, app_properties: JSONObject) {
            //highlight markup
            try {
                editor.putBoolean("highlightMarkup", app_properties.getBoolean("highlightMarkup"))
            } catch (e: JSONException) {
                editor.putBoolean("highlightMarkup", true)
            }

            //link_color
            try {
                val link_color = app_properties.getJSONObject("link_color")
                editor.putInt("link_color", appPropsColorObjectToInt(link_color, true))
            } catch (e: JSONException) {
                editor.putInt("link_color", Color.TRANSPARENT)
            }

            //email_color
            try {
                val email_color = app_properties.getJSONObject("email_color")
                editor.putInt("email_color", appPropsColorObjectToInt(email_color, true))
            } catch (e: JSONException) {
                editor.putInt("email_color", Color.TRANSPARENT)
            }

            //goto_color
            try {
                val goto_color = app_properties.getJSONObject("goto_color")
                editor.putInt("goto_color", appPropsColorObjectToInt(goto_color, true))
            } catch (e: JSONException) {
                editor.putInt("goto_color", Color.TRANSPARENT)
            }

            //slideshow_color
            try {
                val slideshow_color = app_properties.getJSONObject("slideshow_color")
                editor.putInt("slideshow_color", appPropsColorObjectToInt(slideshow_color, true))
            } catch (e: JSONException) {
                editor.putInt("slideshow_color", Color.TRANSPARENT)
            }

            //html_color
            try {
                val html_color = app_properties.getJSONObject("html_color")
                editor.putInt("html_color", appPropsColorObjectToInt(html_color, true))
            } catch (e: JSONException) {
                editor.putInt("html_color", Color.TRANSPARENT)
            }

            //slideshow_markup_image
            try {
                editor.putString("slideshow_markup_image", app_properties.getString("slideshow_markup_image"))
                // The stored value is the relative image name. The image itself goes to
                // MarkupImageManager with a fixed base address prepended, under the matching
                // OVAsset type. If the key is missing, getString throws first, so put(null)
                // removes the entry and no image is set.
                MarkupImageManager.setImageForType(
                        context,
                        "http://publisher.example/zen-cart/" + app_properties.getString("slideshow_markup_image"),
                        OVAsset.TYPE_SLIDESHOW
                )
            } catch (e: JSONException) {
                editor.putString("slideshow_markup_image", null)
            }

            //audio_markup_image
            try {
                editor.putString("audio_markup_image", app_properties.getString("audio_markup_image"))
                MarkupImageManager.setImageForType(
                        context,
                        "http://publisher.example/zen-cart/" + app_properties.getString("audio_markup_image"),
                        OVAsset.TYPE_AUDIO
                )
            } catch (e: JSONException) {
                editor.putString("audio_markup_image", null)
            }

            //email_markup_image
            try {
                editor.putString("email_markup_image", app_properties.getString("email_markup_image"))
                MarkupImageManager.setImageForType(
                        context,
                        "http://publisher.example/zen-cart/" + app_properties.getString("email_markup_image"),
                        OVAsset.TYPE_EMAIL
                )
            } catch (e: JSONException) {
                editor.putString("email_markup_image", null)
            }

            //goto_markup_image
            try {
                editor.putString("goto_markup_image", app_properties.getString("goto_markup_image"))
                MarkupImageManager.setImageForType(
                        context,
                        "http://publisher.example/zen-cart/" + app_properties.getString("goto_markup_image"),
                        OVAsset.TYPE_GOTO
                )
            } catch (e: JSONException) {
                editor.putString("goto_markup_image", null)
            }

            //video_markup_image
            try {
                // Video and on-demand markup images are only stored by name, and no image is
                // registered for them here.
                editor.putString("video_markup_image", app_properties.getString("video_markup_image"))
            } catch (e: JSONException) {
                editor.putString("video_markup_image", null)
            }

            //on_demand_markup_image
            try {
                editor.putString("on_demand_markup_image", app_properties.getString("on_demand_markup_image"))
            } catch (e: JSONException) {
                editor.putString("on_demand_markup_image", null)
            }

            //html_markup_image
            try {
                editor.putString("html_markup_image", app_properties.getString("html_markup_image"))
                MarkupImageManager.setImageForType(
                        context,
                        "http://publisher.example/zen-cart/" + app_properties.getString("html_markup_image"),
                        OVAsset.TYPE_HTML
                )
            } catch (e: JSONException) {
                editor.putString("html_markup_image", null)
            }
        }

        /**
         * When isPercentageBased, channels arrive as fractions and each is scaled by 255 and
         * rounded. For example, red 0.5 gives 127.5, which rounds to 128, and alpha 1.0 gives 255,
         * so the result is argb(255, 128, ...). Otherwise the values are used as given. Math.round
         * returns a Long, hence toInt.
         */
        private fun appPropsColorObjectToInt(obj: JSONObject, isPercentageBased: Boolean): Int {
            val scaleFactor = if (isPercentageBased) 255 else 1
            val red = Math.round(obj.getDouble("red") * scaleFactor).toInt()
            val green = Math.round(obj.getDouble("green") * scaleFactor).toInt()
            val blue = Math.round(obj.getDouble("blue") * scaleFactor).toInt()
            val alpha = Math.round(obj.getDouble("alpha") * scaleFactor).toInt()

            return Color.argb(alpha, red, green, blue)
        }
    }

    /**
     * Each getter reads the entry fresh from preferences and returns the fallback when the key is
     * absent, for example before the first successful parse or after a null put removed it.
     */
    val linkColor: Int
        get() = appPropPrefs.getInt("link_color", Color.TRANSPARENT)

    val emailColor: Int
        get() = appPropPrefs.getInt("email_color", Color.TRANSPARENT)

    val gotoColor: Int
        get() = appPropPrefs.getInt("goto_color", Color.TRANSPARENT)

    val slideshowColor: Int
        get() = appPropPrefs.getInt("slideshow_color", Color.TRANSPARENT)

    val htmlColor: Int
        get() = appPropPrefs.getInt("html_color", Color.TRANSPARENT)

    val portalUrl: String
        get() = appPropPrefs.getString("portal_url", "http://google.com")

    val storefrontAdUrl: String
        get() = appPropPrefs.getString("storefront_ad_url", "")

    val helpName: String
        get() = appPropPrefs.getString("help_page_zip_us", "DEFAULT")

    /**
     * The parser here writes no token_registration_url entry, so the value comes from its fallback
     * unless that key is already present in these preferences.
     */
    val tokenRegistrationUrl: String
        get() = appPropPrefs.getString("token_registration_url", "http://tokenhub.example/token/register")

    // Get which auto delete options are provided
    val autoDeleteOptions: Set<String>
        get() = appPropPrefs.getStringSet("auto_delete_options", HashSet())

    val audioPlaysContinuously: Boolean
        get() = appPropPrefs.getBoolean("audio_plays_continuously", false)

    val printSubscriptionType: String
        get() = appPropPrefs.getString("print_sub_type", "")

    val printSubscriptionLookback: String
        get() = appPropPrefs.getString("print_sub_lookback", "")

    /**
     * 0 until a markup_fade_delay has been parsed. Later responses without the key keep the last
     * stored value.
     */
    val markupFadeDelay: Int
        get() = appPropPrefs.getInt("markup_fade_delay", 0)
}

/**
 * Key names for app-property entries. Several equal the literals used above, such as
 * auto_delete_options, markup_fade_delay and the color and markup-image keys, so they address the
 * same preference entries the getters read.
 */
const val AUTO_DELETE_OPTIONS = "auto_delete_options"
const val AUTO_DOWNLOAD_ENABLED = "auto_download_enable"

const val MARKUP_FADE_DELAY = "markup_fade_delay"
const val WATERMARK_ALPHA = "watermark_alpha_percent"

const val HTML_MARKUP_IMAGE = "html_markup_image"
const val VIDEO_MARKUP_IMAGE = "video_markup_image"
const val AUDIO_MARKUP_IMAGE = "audio_markup_image"
const val EMAIL_MARKUP_IMAGE = "email_markup_image"
const val SLIDESHOW_MARKUP_IMAGE = "slideshow_markup_image"
const val GOTO_MARKUP_IMAGE = "goto_markup_image"
const val ON_DEMAND_MARKUP_IMAGE = "on_demand_markup_image"
const val EMAIL_COLOR = "email_color"
const val LINK_COLOR = "link_color"
const val HTML_COLOR = "html_color"
const val SLIDESHOW_COLOR = "slideshow_color"
const val GOTO_COLOR = "goto_color"

const val HIGHLIGHT_MARKUP = "highlightMarkup"
const val ENABLE_SECTION_SIDEBAR = "enableSectionSidebar"
const val IS_USING_PAGE_SIZE_MATCHING = "should_use_page_size_matching"

const val IS_USING_AUDIO_RECORDING = "is_using_audio_recording"
const val IS_USING_ANNOTATIONS = "is_using_annotations"
const val IS_USING_ANNOTATION_SHARING = "is_using_annotation_sharing"

const val ESM_ENABLED = "esmEnabled"
const val IS_USING_ESM2 = "esm2"
const val IS_USING_TLS = "mps_tls"
const val CONTENT_SERVER_DOWNLOAD_TEST = "content_server_download_test"

const val DIAGNOSTIC_EMAIL_LIST = "diagnostic_email_list"
const val ENABLE_PRINTING = "enable_printing"

const val APP_STORE_LOOKBACK = "app_store_lookback"
const val APP_STORE_TYPE = "app_store_type"
const val PRINT_SUB_LOOKBACK = "print_sub_lookback"
const val PRINT_SUB_TYPE = "print_sub_type"
const val MINIMUM_VERSION_ALLOWED = "minimum_version_allowed"
const val MINIMUM_VERSION_MESSAGE = "min_version_message"
const val TOKEN_REGISTRATION_URL = "token_registration_url"
const val PERIODICAL_PROPERTIES = "periodical_properties"
const val SHOW_ALL_PUBS = "show_all_pubs"
const val PUB_SERVER_TYPE = "PubServerType"
const val MAIN_BRANDABLE_COLOR = "main_brandable_color"
const val ENABLE_APP_RATINGS = "enable_app_ratings"

const val APP_START_VIDEO_MIN_PLAY = "app_start_video_min_play"
const val APP_START_VIDEO_ENABLE = "app_start_video_enable"
const val PUB_START_VIDEO_MIN_PLAY = "pub_start_video_min_play"
const val PUB_START_VIDEO_ENABLE = "pub_start_video_enable"
const val AUDIO_PLAYS_CONTINUOUSLY = "audio_plays_continuously"

const val HAS_MUSIC_PLAYER = "has_music_player"

const val WATERMARK_URL = "watermark_url"
const val LOCALIZABLE_BUNDLE_URL = "localizable_bundle_url"
const val HELP_PAGE_ZIP = "help_page_zip"
const val HELP_PAGE_ZIP_US = "help_page_zip_us"
const val HELP_PAGE_ZIP_DE = "help_page_zip_de"
const val STOREFRONT_AD_URL = "storefront_ad_url"

const val PORTAL_URL = "portal_url"

/**
 * Same text as the log tag written inline in the logging calls above.
 */
const val TAG = "[AppPropsManager]"
