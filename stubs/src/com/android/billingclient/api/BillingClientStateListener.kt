/*
 * Stand-in for the Play Billing Library 1.x (com.android.billingclient.api), which no registry reachable here
 * serves in the shapes the code calls: told when BillingClient.startConnection has finished or the connection
 * is lost.
 */
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)

    fun onBillingServiceDisconnected()
}
