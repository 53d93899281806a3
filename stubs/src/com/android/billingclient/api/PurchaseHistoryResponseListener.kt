/*
 * Stand-in for the Play Billing Library 1.x (com.android.billingclient.api), which no registry reachable here
 * serves in the shapes the code calls: the answer of BillingClient.queryPurchaseHistoryAsync.
 */
package com.android.billingclient.api

interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(responseCode: Int, purchaseHistoryList: MutableList<Purchase>)
}
