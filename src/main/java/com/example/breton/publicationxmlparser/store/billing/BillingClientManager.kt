/*
 * Keeps one shared Play Billing client and loads the user's in-app purchase history into
 * PurchaseManager. Calling the companion's getInstance with a Context builds the client and starts
 * its connection. The history query is run from the setup callback, so purchased SKUs are recorded
 * only some time after the first call.
 */
package com.example.breton.publicationxmlparser.store.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.example.breton.publicationxmlparser.purchasing.PurchaseManager
import com.example.breton.publicationxmlparser.util.Dlog

class BillingClientManager private constructor(context: Context):PurchasesUpdatedListener  {

    /**
     * The manager registers itself as the purchases listener, so purchase updates arrive in
     * onPurchasesUpdated, which only logs them.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .build()

    init {
        billingClient.startConnection(object: BillingClientStateListener{

            override fun onBillingSetupFinished(responseCode: Int) {
                Dlog.d(TAG,"onBillingSetupFinished")
                examinePurchaseHistory()
            }

            override fun onBillingServiceDisconnected() {
                Dlog.d(TAG,"onBillingServiceDisconnected")
            }

        })
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        Dlog.d(TAG, "onPurchasesUpdated")
    }

    private fun examinePurchaseHistory() {
        billingClient.queryPurchaseHistoryAsync("inapp",
            object: PurchaseHistoryResponseListener{
                override fun onPurchaseHistoryResponse(
                    responseCode: Int,
                    purchaseHistoryList: MutableList<Purchase>
                ) {
                    // Only a successful response is used, and each returned purchase adds its SKU.
                    // Any other code leaves PurchaseManager unchanged.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        purchaseHistoryList.forEach {
                            val sku = it.sku
                            Dlog.d(TAG, "purchased SKU = $sku")
                            PurchaseManager.addPurchasedSku(sku)
                        }
                    }
                }

            })
    }

    /**
     * The private constructor is handed to SingletonHolder, so the first Context passed to
     * getInstance becomes the client's context.
     */
    companion object: SingletonHolder<BillingClientManager, Context>(::BillingClientManager){
        const val TAG = "[BillingClientManager]"
    }
}
