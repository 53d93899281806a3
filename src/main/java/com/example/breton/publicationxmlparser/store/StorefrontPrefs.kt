/*
 * Keeps the storefront's settings in one app-private SharedPreferences file, exposed as a
 * singleton of typed functions and properties. init must run before any other member, because
 * every accessor uses the lateinit prefs handle and would otherwise throw
 * UninitializedPropertyAccessException. Each getter returns a fixed default when its key is
 * absent. Each setter writes through apply, so readers see the new value at once while the disk
 * write finishes in the background. Per-publication page positions are stored under keys built
 * from a shared prefix and the publication guid.
 */
package com.example.breton.publicationxmlparser.store

import android.content.Context
import android.content.SharedPreferences

import com.example.breton.publicationxmlparser.util.edit

object StorefrontPrefs {
    /**
     * This is the name of the preferences file, not a key inside it; renaming it would leave
     * existing installs reading an empty file and getting every default.
     */
    private const val STOREFRONT_PREFS_KEY = "STOREFRONT_PREFS_KEY"
    private const val PURCHASED_SKUS_KEY = "PURCHASED_SKUS_KEY"
    private const val CURRENT_USER_KEY = "CURRENT_USER_KEY"
    private const val CURRENT_PASS_KEY = "CURRENT_PASS_KEY"
    private const val AUTO_OPEN_KEY = "AUTO_OPEN_KEY"
    private const val AUTO_DELETE_KEY = "AUTO_DELETE_KEY"
    private const val FAVORITES_KEY = "FAVORITES_KEY"
    private const val ETAG_KEY = "ETAG_KEY"
    private const val PUSHED_URL_KEY = "PUSHED_URL_KEY"
    private const val ALLOW_AUTO_DOWNLOAD_KEY = "ALLOW_AUTO_DOWNLOAD_KEY"
    private const val ALLOW_AUTO_DOWNLOAD_KEY_ON_MOBILE = "ALLOW_AUTO_DOWNLOAD_KEY_ON_MOBILE"
    private const val DID_ASK_ABOUT_AUTO_DOWNLOAD_KEY = "DID_ASK_ABOUT_AUTO_DOWNLOAD_KEY"
    private const val AUTO_DOWNLOADED_PUB_IDS_KEY = "AUTO_DOWNLOADED_PUB_IDS_KEY"
    private const val FIRST_RUN_KEY = "FIRST_RUN_KEY"
    private const val PRINT_VALIDATION_STATUS_KEY = "PRINT_VALIDATION_STATUS_KEY"
    private const val PRINT_VALIDATION_USERNAME_KEY = "PRINT_VALIDATION_USERNAME_KEY"
    private const val PRINT_VALIDATION_SUBSCRIPTION_START_KEY = "PRINT_VALIDATION_SUBSCRIPTION_START_KEY"
    private const val PRINT_VALIDATION_SUBSCRIPTION_END_KEY = "PRINT_VALIDATION_SUBSCRIPTION_END_KEY"
    private const val PRINT_VALIDATION_REMAINING_TIME_KEY = "PRINT_VALIDATION_REMAINING_TIME_KEY"
    private const val PRINT_VALIDATION_VAL1_KEY = "PRINT_VALIDATION_VAL1_KEY"
    private const val PRINT_VALIDATION_VAL2_KEY = "PRINT_VALIDATION_VAL2_KEY"
    private const val PRINT_VALIDATION_VAL3_KEY = "PRINT_VALIDATION_VAL3_KEY"
    private const val LAST_PAGE_VIEWED_KEY_PREFIX = "LAST_PAGE_VIEWED"

    /**
     * Only init assigns this, and the file name is constant, so a repeated init call reopens the
     * same file.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(STOREFRONT_PREFS_KEY, Context.MODE_PRIVATE)
    }

    /**
     * The !! cannot fail because a non-null default is passed. The returned set must not be
     * modified in place, so build a new set and pass it to setPurchasedSkus.
     */
    fun getPurchasedSkus(): Set<String> = prefs.getStringSet(PURCHASED_SKUS_KEY, emptySet())!!

    fun setPurchasedSkus(value: Set<String>) {
        prefs.edit { putStringSet(PURCHASED_SKUS_KEY, value) }
    }

    private var currentUser = "subscriber@publisher.example"

    // Only updates the in-memory value; getCurrentUser() reads the stored preference.
    fun setCurrentUser (value: String) {
        currentUser = value
    }

    fun getCurrentUser(): String = prefs.getString(CURRENT_USER_KEY, "subscriber@publisher.example")!!

    private var currentPass = "DEFAULT_PASS_PLACEHOLDER"

    // Only updates the in-memory value; getCurrentPass() reads the stored preference.
    fun setCurrentPass (value: String) {
        currentPass = value
    }

    fun getCurrentPass(): String = prefs.getString(CURRENT_PASS_KEY, "DEFAULT_PASS_PLACEHOLDER")!!

    /**
     * This defaults to true, unlike every other boolean here, so auto-open is on until something
     * stores false.
     */
    var allowAutoOpen
        get() = prefs.getBoolean(AUTO_OPEN_KEY, true)
        set(value) = prefs.edit().putBoolean(AUTO_OPEN_KEY, value).apply()

    /**
     * The value is kept as a free string with no validation, so any string a caller assigns is
     * stored and returned unchanged.
     */
    var autoDelete
        get() = prefs.getString(AUTO_DELETE_KEY, "never")!!
        set(value) = prefs.edit().putString(AUTO_DELETE_KEY, value).apply()

    var favorites: Set<String>
        get() = prefs.getStringSet(FAVORITES_KEY, emptySet())!!
        set(value) = prefs.edit().putStringSet(FAVORITES_KEY, value).apply()

    var allowAutoDownload: Boolean
        get() = prefs.getBoolean(ALLOW_AUTO_DOWNLOAD_KEY, false)
        set(value) = prefs.edit().putBoolean(ALLOW_AUTO_DOWNLOAD_KEY, value).apply()

    var allowAutoDownloadOnMobile: Boolean
        get() = prefs.getBoolean(ALLOW_AUTO_DOWNLOAD_KEY_ON_MOBILE, false)
        set(value) = prefs.edit().putBoolean(ALLOW_AUTO_DOWNLOAD_KEY_ON_MOBILE, value).apply()

    var didAskAboutAutoDownload: Boolean
        get() = prefs.getBoolean(DID_ASK_ABOUT_AUTO_DOWNLOAD_KEY, false)
        set(value) = prefs.edit().putBoolean(DID_ASK_ABOUT_AUTO_DOWNLOAD_KEY, value).apply()

    /**
     * The same rule as for purchased SKUs applies: assign a fresh set instead of mutating the
     * returned one, or the change may not persist.
     */
    var autoDownloadedPubs: Set<String>
        get() = prefs.getStringSet(AUTO_DOWNLOADED_PUB_IDS_KEY, emptySet())!!
        set(value) = prefs.edit().putStringSet(AUTO_DOWNLOADED_PUB_IDS_KEY, value).apply()

    var printValidationStatus: Boolean
        get() = prefs.getBoolean(PRINT_VALIDATION_STATUS_KEY, false)
        set(value) = prefs.edit().putBoolean(PRINT_VALIDATION_STATUS_KEY, value).apply()

    /**
     * Each print validation field is saved by its own apply call, so updating them one after
     * another is not atomic; a reader between two assignments can see a mix of old and new values.
     */
    var printValidationUsername
        get() = prefs.getString(PRINT_VALIDATION_USERNAME_KEY, "")!!
        set(value) = prefs.edit().putString(PRINT_VALIDATION_USERNAME_KEY, value).apply()

    var printValidationSubscriptionStart
        get() = prefs.getString(PRINT_VALIDATION_SUBSCRIPTION_START_KEY, "")!!
        set(value) = prefs.edit().putString(PRINT_VALIDATION_SUBSCRIPTION_START_KEY, value).apply()

    var printValidationSubscriptionEnd
        get() = prefs.getString(PRINT_VALIDATION_SUBSCRIPTION_END_KEY, "")!!
        set(value) = prefs.edit().putString(PRINT_VALIDATION_SUBSCRIPTION_END_KEY, value).apply()

    var printValidationSubscriptionRemainingTime
        get() = prefs.getString(PRINT_VALIDATION_REMAINING_TIME_KEY, "")!!
        set(value) = prefs.edit().putString(PRINT_VALIDATION_REMAINING_TIME_KEY, value).apply()

    var printValidationValue1
        get() = prefs.getString(PRINT_VALIDATION_VAL1_KEY, "")!!
        set(value) = prefs.edit().putString(PRINT_VALIDATION_VAL1_KEY, value).apply()

    var printValidationValue2
        get() = prefs.getString(PRINT_VALIDATION_VAL2_KEY, "")!!
        set(value) = prefs.edit().putString(PRINT_VALIDATION_VAL2_KEY, value).apply()

    var printValidationValue3
        get() = prefs.getString(PRINT_VALIDATION_VAL3_KEY, "")!!
        set(value) = prefs.edit().putString(PRINT_VALIDATION_VAL3_KEY, value).apply()

    var etag: String
        get() = prefs.getString(ETAG_KEY, "")!!
        set(value) = prefs.edit().putString(ETAG_KEY, value).apply()

    // Any assignment stores true; the assigned value is ignored.
    var firstRun: Boolean
        get() = prefs.getBoolean(FIRST_RUN_KEY, false)
        set(_) = prefs.edit().putBoolean(FIRST_RUN_KEY, true).apply()

    var pushedURL: String
        get() = prefs.getString(PUSHED_URL_KEY,"")!!
        set(value) = prefs.edit().putString(PUSHED_URL_KEY, value).apply()

    /**
     * For guid abc123 the key is LAST_PAGE_VIEWED-abc123, so each publication gets its own entry.
     * Nothing in this object ever removes these entries, so they accumulate as new guids are
     * saved.
     */
    fun setLastPageViewed(guid: String, goto: String) {
        prefs.edit().putString("$LAST_PAGE_VIEWED_KEY_PREFIX-$guid", goto).apply()
    }

    /**
     * This builds its key the same way as setLastPageViewed, so the two key expressions must
     * change together or saved positions stop being found.
     */
    fun getLastPageViewed(guid: String) = prefs.getString("$LAST_PAGE_VIEWED_KEY_PREFIX-$guid", "")!!
}
