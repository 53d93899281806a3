/*
 * Stand-in for the Play Billing Library 1.x (com.android.billingclient.api), which no registry reachable here
 * serves in the shapes the code calls: told of purchases made through a BillingClient.
 */
package com.android.billingclient.api

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?)
}
