/*
 * Fetches storefront data over HTTP and feeds it into the local store. getMostRecentPub downloads
 * a single-publication response and parses it into one entity. syncPublist fetches the full list,
 * hands the body to the database helper, records the server's Date header and broadcasts
 * PUBLIST_UPDATED on the main thread. The singleton keeps the application context, which init must
 * set before any sync broadcast, and the last server time string that latestServerDate parses.
 * Both network calls are synchronous and block the calling thread.
 */
package com.example.breton.publicationxmlparser.store.publist

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager

import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParserException

@SuppressLint("StaticFieldLeak")
/**
 * If you call init you can use request data using the object expressions, e.g
 * PubstoreRepository.getXXX
 */
object PubstoreRepository {

  private const val TAG = "PubstoreRepo"
  private var baseUrl = "http://store.example/zen-cart"
  /**
   * Replaced only when a sync response carries a Date header; whenever this fails to parse,
   * latestServerDate returns the current time.
   */
  private var latestServerTimeString = ""
  /**
   * Milliseconds, as HttpURLConnection.connectTimeout expects, so 20000 is 20 seconds; the OkHttp
   * sync does not use it.
   */
  private const val CONNECT_TIMEOUT = 20000

  lateinit var context: Context

  /**
   * Keeps the application context rather than the one passed in, so the singleton does not hold on
   * to an activity.
   */
  fun init(context: Context) {
    this.context = context.applicationContext
  }

  /**
   * Returns the last entity the parser reports, or null if the request or parse throws or no
   * entity tag appears.
   */
  fun getMostRecentPub(): MiradoEntity? {
    var m: MiradoEntity? = null
    // The endpoint path depends on the IS_ZENCART build flag, and the credentials travel in the
    // query string.
    val urlString = "${baseUrl}/" + (if (BuildConfig.IS_ZENCART) {
      "ovplugin/get_most_recent_pub.php"
    }
    else {
      "publist/getMostRecentPub"
    }) +
        "?username=${StorefrontPrefs.getCurrentUser()}" + "&password=${StorefrontPrefs.getCurrentPass()}"
    val url = URL(urlString)
    try {
      val connection = url.openConnection() as HttpURLConnection
      connection.connectTimeout = CONNECT_TIMEOUT
      connection.connect()
      val publistStream = connection.inputStream
      PublistParser.parse(publistStream, object : EntityParsedListener {
        override fun entityParsed(miradoEntity: MiradoEntity) {
          // When the response has no guid, one is derived from the entity's url with a trailing
          // .zip removed.
          if (miradoEntity.guid.isNullOrEmpty()) {
            miradoEntity.guid = Util.getLastPathElement(miradoEntity.url).removeSuffix(".zip")
          }
          // Each parsed entity overwrites m, so only the last one survives.
          m = miradoEntity
        }

        override fun relationshipParsed(miradoEntityRelationship: MiradoEntityRelationship) {
          // no-op
        }
      })
      connection.disconnect()
    }
    catch (e: IOException) {
      Dlog.d(TAG, e.localizedMessage)
    }
    catch (e: XmlPullParserException) {
      Dlog.d(TAG, "${e.localizedMessage}")
    }
    return m
  }

  /**
   * Any exception from the request or the database sync is logged and also skips the broadcast.
   */
  fun syncPublist() {
      try {
        val urlString = getPublistUrl()
        val request = Request.Builder()
            .url(urlString)
            .addHeader("ETag", StorefrontPrefs.etag)
            .build()
        val response = OkHttpClient().newCall(request).execute()
        // A 302 leaves the local store untouched, but its Date header is still recorded and the
        // broadcast is still sent.
        if (response.code() != 302) {
          response.body()?.let {
            // The whole body is read into memory before the database sync reads it back as a
            // stream.
            val responseBody = it.string()
            StoreEntityDbHelper.INSTANCE.syncWithPublist(responseBody.byteInputStream())
          }
        }
        // The standard HTTP Date header, in the RFC 1123 form that latestServerDate parses.
        val dateString = response.header("Date")
        if (dateString != null) {
          latestServerTimeString = dateString
        }
        val intent = Intent("PUBLIST_UPDATED")
        // Receivers get the user the list was fetched for.
        intent.putExtra("currentUser", StorefrontPrefs.getCurrentUser())
        // Posted to the main looper, so receivers run on the main thread; if init never ran, the
        // lateinit context access throws here, outside the try.
        Handler(Looper.getMainLooper()).post {
          LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
      }
      catch (e: Exception) {
        Dlog.d(TAG, e.localizedMessage)
      }
  }


  /**
   * The IS_ZENCART URL carries both username and password, while the other carries only the
   * username.
   */
  private fun getPublistUrl(): String {
    return if (BuildConfig.IS_ZENCART) {
      "$baseUrl/ovplugin/getPublications.php" +
              "?username=${StorefrontPrefs.getCurrentUser()}" + "&password=${StorefrontPrefs.getCurrentPass()}"
    }
    else {
      "$baseUrl/publist/allEntities?username=${StorefrontPrefs.getCurrentUser()}"
    }
  }

  /**
   * Asks the server whether the list changed by sending the stored etag as If-None-Match. The
   * answer is always true for IS_ZENCART builds and false when the request fails.
   */
  private fun publistHasChanged(urlString: String): Boolean {
    if (BuildConfig.IS_ZENCART) {
      return true
    }
    var publistHasChanged = false
    try {
      val url = URL(urlString)
      val connection = url.openConnection() as HttpURLConnection
      connection.setRequestProperty("If-None-Match", StorefrontPrefs.etag)
      connection.connectTimeout = CONNECT_TIMEOUT
      connection.connect()
      // Any status other than 304 Not Modified counts as a change.
      if (connection.responseCode != 304) {
        publistHasChanged = true
      }
    }
    catch (e: IOException) {
      Dlog.d(TAG, e.localizedMessage)
    }
    return publistHasChanged
  }

  fun latestServerDate(): Date {
    // Locale.US keeps day and month names in English, as HTTP dates require, whatever the device
    // locale.
    val dateFormatter = SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US)
    return try {
      dateFormatter.parse(latestServerTimeString)
    }
    catch (e: ParseException) {
      // A missing or malformed value falls back to the device's current time.
      Date()
    }
  }

}
