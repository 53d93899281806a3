/*
 * Stand-in for the Play Billing Library 1.x (com.android.billingclient.api), which no registry reachable here
 * serves in the shapes the code calls (int response codes, Purchase in the history). Written from the calls in
 * store/billing/BillingClientManager.kt. It connects at once and answers with an empty purchase history: unpaid.
 */
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    /** Response codes passed to the listeners. */
    object BillingResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient {
            val listener = listener ?: throw IllegalArgumentException("A PurchasesUpdatedListener is required")
            return BillingClient(listener)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var connected = false

    /** Connects, then tells [listener] on the main thread that the setup finished with OK. */
    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            connected = true
            listener.onBillingSetupFinished(BillingResponse.OK)
        }
    }

    /**
     * Answers [listener] on the main thread with the purchases of [skuType] made through this client. This client
     * has no way to buy (no billing flow), so [purchasesUpdatedListener] never hears of a purchase and the
     * history is empty: unpaid. Before the connection the answer is SERVICE_DISCONNECTED.
     */
    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        mainHandler.post {
            val responseCode = if (connected) BillingResponse.OK else BillingResponse.SERVICE_DISCONNECTED
            listener.onPurchaseHistoryResponse(responseCode, mutableListOf())
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}
