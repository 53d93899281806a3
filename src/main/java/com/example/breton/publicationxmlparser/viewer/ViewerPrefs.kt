/*
 * Keeps two viewer display flags, fit-to-width and markup visibility, in a private
 * SharedPreferences file behind Boolean properties. init must run before either property is read
 * or written, because the lazy prefs reads the lateinit context on first use.
 */
package com.example.breton.publicationxmlparser.viewer

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.example.breton.publicationxmlparser.BuildConfig

@SuppressLint("StaticFieldLeak")
internal object ViewerPrefs {

    private lateinit var context: Context
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences(VIEWER_PREFS, Context.MODE_PRIVATE) }

    fun init(context: Context) {
        // Only the application context is kept, so the singleton holds no Activity.
        this.context = context.applicationContext
    }

    var isFitWidthEnabled: Boolean
        get() = prefs.getBoolean(FIT_WIDTH_ENABLED, true)
        set(value) {
            prefs.edit().putBoolean(FIT_WIDTH_ENABLED, value).apply()
        }

    var isMarkupVisible: Boolean
        get() = prefs.getBoolean(MARKUP_IS_VISIBLE, BuildConfig.ARE_MARKUPS_VISIBLE_BY_DEFAULT)
        set(value) {
            prefs.edit().putBoolean(MARKUP_IS_VISIBLE, value).apply()
        }

    internal const val VIEWER_PREFS = "VIEWER_PREFS"
    private const val MARKUP_IS_VISIBLE = "MARKUP_IS_VISIBLE"
    private const val FIT_WIDTH_ENABLED = "FIT_WIDTH_ENABLED"

}
