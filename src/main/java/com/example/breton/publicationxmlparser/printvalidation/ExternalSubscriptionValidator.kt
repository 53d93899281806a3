/*
 * Keeps a print-subscription validation state in StorefrontPrefs and checks stored or entered
 * credentials against a configured server on a background thread. init must run first: it sets the
 * URL, device id and extra headers that validate reads, and turns on canValidate from the settings
 * array. validate picks one of two request paths, snValidation when extra headers exist and
 * esmValidation otherwise, then decides its callback message from the status stored in
 * StorefrontPrefs. revalidate and informUser reuse the saved credentials and remaining time, while
 * validatedUser, isWithinSubscription and isCurrentSubscriptionValid turn the stored dates into a
 * window for deciding whether a given date is covered.
 */
package com.example.breton.publicationxmlparser.printvalidation

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.MainActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import okhttp3.CacheControl
import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParserException

object ExternalSubscriptionValidator {
    private const val TAG = "ESV"
    /**
     * These lateinit fields are set only by init, so calling validate or a request method before
     * init throws UninitializedPropertyAccessException.
     */
    private lateinit var url:String
    private lateinit var deviceId:String
    private lateinit var additionalHeaders:HashMap<String,String>
    /**
     * Username of the latest request, set by snValidation and esmValidation and copied into prefs
     * by setValidated, which stores "" while it is still null.
     */
    private var _requestUsername:String? = null

    /**
     * Each read rebuilds the user from prefs; when either stored date is blank, both dates become
     * the epoch, Date(0).
     */
    var validatedUser:PrintValidationUser? = null
        get() {
            return StorefrontPrefs.printValidationUsername.let { username ->
                val dateStart = StorefrontPrefs.printValidationSubscriptionStart
                val dateEnd = StorefrontPrefs.printValidationSubscriptionEnd
                if (dateStart.isNotBlank() && dateEnd.isNotBlank()) {
                    // Get string in MYSQL date format and convert to date
                    val sdf = SimpleDateFormat(Util.MYSQL_DATE_FORMAT, Locale.US).apply {
                        // Dates are parsed as UTC whatever the device time zone is.
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    val start = sdf.parse(dateStart)
                    val end = sdf.parse(dateEnd)
                    PrintValidationUser(username, start, end)
                } else {
                    PrintValidationUser(username, Date(0), Date(0))
                }
            }
        }

    /**
     * Only init sets this, so it stays false when the settings array lacks the key.
     */
    var canValidate = false
        private set

    fun init(deviceId:String, url:String, additionalHeaders:HashMap<String,String>, applicationContext:Context) {
        this.deviceId = deviceId
        this.url = url
        this.additionalHeaders = additionalHeaders
        val settings = applicationContext.resources.getStringArray(R.array.settings)
        for (s in settings) {
            // Entries are "key|value", so "print_validation|1" enables validation, while
            // "print_validation" alone splits into one part and is ignored.
            val keyvalue = s.split("|")
            if (keyvalue.size == 2) {
                val key = keyvalue[0]

                if(key=="print_validation"){
                    canValidate = true
                }
            }
        }
        // With auto-revalidate on, an enabled app always retries with stored credentials;
        // otherwise only an already validated state is refreshed.
        if(BuildConfig.PV_ESM_AUTOREVALIDATE){
            if(canValidate){
                revalidate()
            }
        }
        else{
            if(canValidate && isValidated){
                revalidate()
            }
        }
    }

    /**
     * Does nothing unless auto-revalidate is on; shows an expired toast when not validated, else
     * warns only when fewer than 10 days remain.
     */
    fun informUser(){
        if(BuildConfig.PV_ESM_AUTOREVALIDATE){
            MainActivity.applicationContext()?.let { context ->
                if(!isValidated){
                    var toast = Toast.makeText(context, context.getString(R.string.print_validation_expired), Toast.LENGTH_LONG)
                    toast.view.background.setColorFilter(Color.parseColor("#880000"), PorterDuff.Mode.SRC_IN)
                    toast.show()
                }else{
                    val remainingDays = remainingDays()
                    var warning = context.getString(R.string.print_validation_will_expire)
                    if(remainingDays<10){
                        warning += " " + remainingTimeString(remainingDays)
                        var toast = Toast.makeText(context, warning, Toast.LENGTH_LONG)
                        toast.view.background.setColorFilter(Color.parseColor("#880000"), PorterDuff.Mode.SRC_IN)
                        toast.show()
                    }
                }
            }
        }
    }

    /**
     * Revalidates only when at least one of the first two stored values is non-empty, the same
     * test revalidate repeats.
     */
    fun esmRevalidate(){
        if(BuildConfig.PV_ESM_AUTOREVALIDATE){
            if(canValidate){
                if((StorefrontPrefs.printValidationValue1.length >= 1) || (StorefrontPrefs.printValidationValue2.length >= 1)){
                    revalidate()
                }
            }
            else if(canValidate && isValidated){
                revalidate()
            }
        }
    }

    /**
     * Read from persisted prefs, so the status survives restarts.
     */
    val isValidated: Boolean
        get() {
            return StorefrontPrefs.printValidationStatus
        }

    /**
     * Returns without any callback when url is empty; otherwise the request runs on a new thread
     * and every result is posted to the main looper, so callback runs on the main thread with
     * "Success", "Error." or an error message.
     */
    fun validate(val1: String, val2: String, val3: String, callback: (String) -> Unit) {
        if (url.isEmpty()) return
        val handler = Handler(Looper.getMainLooper())
        Thread(object : Runnable {
            override fun run() {
                try {
                    // A non-empty header map selects the sn request; an empty one selects esm.
                    if (additionalHeaders.size > 0){
                        snValidation(val1, val2, val3)
                    } else {
                        esmValidation(val1, val2)
                    }

                    // The stored status after the request decides the outcome, and only then are
                    // the three values saved for later revalidation.
                    if(isValidated){
                        StorefrontPrefs.printValidationValue1 = val1
                        StorefrontPrefs.printValidationValue2 = val2
                        StorefrontPrefs.printValidationValue3 = val3
                        handler.post { callback("Success") }
                    }else{
                        handler.post { callback("Error.") }
                    }
                } catch (e: IOException) {
                    Dlog.d(TAG, "IOException Thrown: " + e.message)
                    handler.post { callback("Unable to connect.") }
                } catch (e: XmlPullParserException) {
                    Dlog.d(TAG, "XmlPullParserException Thrown: " + e.message)
                    handler.post { callback("Bad response.") }
                } catch (e: ValidationFailedException) {
                    Dlog.d(TAG, "ValidationFailedException Thrown: " + e.message)
                    // Falls back to a fixed text when the exception carries no message.
                    handler.post { callback(e.message ?: "Invalid response from server.") }
                }
            }
        }).start()
    }

    @Throws(IOException::class, XmlPullParserException::class)
    internal fun snValidation(username:String, password:String, zipCode:String){
        _requestUsername = username

        val uri:String
        if (BuildConfig.IS_USING_SSO) {
            // login
            uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("u", username)
                .appendQueryParameter("p", password)
                .appendQueryParameter("abotyp", "SNHD")
                .appendQueryParameter("deviceID", deviceId)
                .build()
                .toString()
        } else {
            uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("email", password)
                .appendQueryParameter("customerID", username)
                .appendQueryParameter("zip", zipCode)
                .appendQueryParameter("deviceID", deviceId)
                .appendQueryParameter("abotyp", "SNHD")
                .appendQueryParameter("action", "authorize")
                .build()
                .toString()
        }

        val request = Request.Builder()
            .url(uri)
            .apply { additionalHeaders.forEach { (name, value) -> addHeader(name, value) } }
            .cacheControl(CacheControl.Builder().noCache().build())
            .build()

        // A new cookie manager per call means no cookies carry over between validations;
        // ACCEPT_ORIGINAL_SERVER keeps only cookies from the request's own host.
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        val cookieJar:CookieJar = JavaNetCookieJar(cookieManager)

        val client = OkHttpClient().newBuilder()
            .cookieJar(cookieJar)
            .build()

        // execute blocks this background thread; a null body skips parsing, and body.string()
        // reads the whole response into memory.
        client.newCall(request).execute().body()?.let { body ->
            val parser = SnResponseParser()
            parser.parseResponse(body.string())
        }
    }

    @Throws(IOException::class, XmlPullParserException::class, ValidationFailedException::class)
    internal fun esmValidation(username:String, password:String){
        var encodedPw = password
        val appName = StorefrontPrefs.getCurrentUser()

        if (url.contains("esm_validate")) {
            // Base64.DEFAULT appends a trailing newline, e.g. "abc" becomes "YWJj\n", which
            // appendQueryParameter then percent-encodes.
            encodedPw = Base64.encodeToString(password.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        }

        val uri = Uri.parse(url).buildUpon()
            .appendQueryParameter("username", username)
            .appendQueryParameter("password", encodedPw)
            .appendQueryParameter("reference", deviceId)
            .appendQueryParameter("pubaccount", appName)
            .build()
        _requestUsername = username

        // This local url shadows the object's url field for the rest of the method.
        val url = URL(uri.toString())
        // The query is cleared before logging, so credentials do not reach the log.
        Dlog.d("esmValidation:", "Validation query: ${uri.buildUpon().clearQuery().build()}")
        (url.openConnection() as HttpURLConnection).run {
            // HttpURLConnection throws IOException from inputStream on an error status; close and
            // disconnect run only when parseResponse returns normally.
            inputStream.let {
                val parser = EsmResponseParser()
                Dlog.d("esmValidation:", "Validation query complete")
                parser.parseResponse(it)
                it.close()
                disconnect()
            }
        }
    }

    /**
     * Clears status and subscription fields but keeps printValidationValue1 to 3, so a later
     * revalidate can still retry.
     */
    fun invalidate() {
        StorefrontPrefs.printValidationStatus = false
        StorefrontPrefs.printValidationUsername = ""
        StorefrontPrefs.printValidationSubscriptionStart = ""
        StorefrontPrefs.printValidationSubscriptionEnd = ""
        StorefrontPrefs.printValidationSubscriptionRemainingTime = ""
    }

    /**
     * Writes only status and username; subscription dates are stored elsewhere.
     */
    fun setValidated() {
        StorefrontPrefs.printValidationStatus = true
        StorefrontPrefs.printValidationUsername = _requestUsername ?: ""
    }

    private fun revalidate() {
        // With both the first and second stored values empty there is nothing to resend.
        if((StorefrontPrefs.printValidationValue1.length < 1) && (StorefrontPrefs.printValidationValue2.length < 1)){
            return
        }
        val username = StorefrontPrefs.printValidationValue1
        val password = StorefrontPrefs.printValidationValue2
        val zipcode = StorefrontPrefs.printValidationValue3

        ExternalSubscriptionValidator.validate(username, password, zipcode, {
            Dlog.d(TAG, "re-validated with result: $it")
            run {
                // Any result but "Success", including "Unable to connect.", clears the stored
                // validation.
                if(it != "Success"){
                    ExternalSubscriptionValidator.invalidate()
                }
            }
            informUser()
        })
    }

    /**
     * Checks run in order, with any failure giving false; "site" accepts every date, unknown
     * subscription types give false, and a non-numeric lookback makes toInt throw
     * NumberFormatException.
     */
    fun isWithinSubscription(otherDate:Date?) = when {
        otherDate == null -> false
        !isValidated -> false
        !isCurrentSubscriptionValid() -> false
        validatedUser == null -> false
        else -> {
            var fRetVal = false
            val subscriptionStart = Calendar.getInstance()
            // Calendar uses the default time zone, so month and second arithmetic happen in local
            // time.
            subscriptionStart.time = Date(validatedUser!!.subscriptionStart.time)
            val subscriptionEnd = Date(validatedUser!!.subscriptionEnd.time)
            when (AppPropertiesManager.printSubscriptionType) {
                "monthly" -> {
                    // For example, a lookback of "3" moves the start back three months, and any
                    // date from there up to the end date, inclusive, qualifies.
                    subscriptionStart.add(Calendar.MONTH, 0-(AppPropertiesManager.printSubscriptionLookback.toInt()))
                    val actualStart = Date(subscriptionStart.timeInMillis)
                    if ((otherDate >= actualStart) && (otherDate <= subscriptionEnd))
                        fRetVal = true
                }
                "seconds" -> {
                    subscriptionStart.add(Calendar.SECOND,0-(AppPropertiesManager.printSubscriptionLookback.toInt()))
                    val actualStart = Date(subscriptionStart.timeInMillis)
                    if ((otherDate >= actualStart) && (otherDate <= subscriptionEnd))
                        fRetVal = true
                }
                "site" -> {
                    fRetVal = true
                }
            }
            fRetVal
        }
    }

    /**
     * For non-site types the end date must fall after PubstoreRepository.latestServerDate(); a
     * validated site subscription always passes.
     */
    private fun isCurrentSubscriptionValid() = when {
        !isValidated -> false
        AppPropertiesManager.printSubscriptionType != "site" -> when (validatedUser) {
            null -> false
            else -> PubstoreRepository.latestServerDate().let { latestServerDate ->
                Date(validatedUser!!.subscriptionEnd.time).after(latestServerDate)
            }
        }
        else -> true
    }

    /**
     * Converts stored seconds to fractional days by dividing by 86400.
     */
    private fun remainingDays() = (StorefrontPrefs.printValidationSubscriptionRemainingTime.toDouble()) / 86400.0

    /**
     * For example, 1.5 days gives days 1, hours 12 and min 0, so "1 day 12 hours 0 minutes " with
     * a trailing space; minutes are always appended, and zero or negative input gives "".
     */
    private fun remainingTimeString(fracDays: Double): String {
        var ret:String = ""
        if (fracDays > 0) {
            val days: Int = fracDays.toInt()
            val hours: Int = ((fracDays - days) * 24.0f).toInt()
            val min: Int = ((((fracDays - days) * 24.0f) - hours) * 60.0f).toInt()
            if (days > 0) {
                if (days > 1)
                    ret += "$days days "
                else
                    ret += "$days day "
            }
            if (hours > 0) {
                if (hours > 1)
                    ret += "$hours hours "
                else
                    ret += "$hours hour "
            }
            ret += "$min minutes "
        } else {
            ret = ""
        }
        return ret
    }

}
