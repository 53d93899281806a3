/*
 * Stand-in for the Connectivity helper (com.emil.android.util), which no registry reachable here serves. Written
 * from the call in autodownload/AutoDownloader.kt and answered from the system's ConnectivityManager.
 */
package com.emil.android.util

import android.content.Context
import android.net.ConnectivityManager

object Connectivity {

    /** True when the active network is connected and is a mobile (cellular) one. */
    @JvmStatic
    @Suppress("DEPRECATION") // NetworkInfo still answers on every API level the app runs on.
    fun isConnectedMobile(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val info = connectivityManager.activeNetworkInfo ?: return false
        return info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
    }
}
