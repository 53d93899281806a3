/*
 * Holds the build's switches as compile-time boolean constants. Because a const val is inlined
 * wherever it is read, a changed value reaches only the code compiled again after the change.
 */
package com.example.breton.publicationxmlparser

/**
 * The build's switches, read by the code as BuildConfig fields.
 */
object BuildConfig {
    const val IS_ZENCART = true
    const val IS_USING_AUTO_DOWNLOAD = true
    const val IS_USING_AUTO_OPEN = true
    const val IS_SHOWING_MAIN_TOOLBAR = true
    const val IS_SHOWING_DATE_PICKER_IN_MAIN_TOOLBAR = false
    const val OPENS_PUSH_URL_IN_PORTAL = true
    const val HAS_SHOWCASE_AD = false
    const val ARE_MARKUPS_VISIBLE_BY_DEFAULT = true
    const val IS_USING_ONESIGNAL = true
    const val IS_USING_SSO = false
    const val PV_ESM_AUTOREVALIDATE = true
    const val PV_SHOW_LOGOUT = true
}
