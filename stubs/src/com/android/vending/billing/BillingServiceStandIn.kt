/*
 * Stand-in for Google Play's in-app billing service (the IInAppBillingService AIDL, version 3), which is not
 * there to bind here. A host binds this Service for the billing intent that PurchaseManager and
 * BillingRepository use. It answers unpaid: nothing is owned, the SKU details carry no price, and the buy intent
 * opens PurchaseStandInActivity, whose purchase comes back failed.
 */
package com.android.vending.billing

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import org.json.JSONObject

class BillingServiceStandIn : Service() {

    override fun onBind(intent: Intent): IBinder = UnpaidBilling()

    private inner class UnpaidBilling : IInAppBillingService.Stub() {

        override fun getPurchases(apiVersion: Int, packageName: String, type: String,
                                  continuationToken: String?): Bundle {
            // No purchase ever completes here, so no SKU is owned, and nothing follows.
            return response(RESPONSE_OK).apply {
                putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList())
            }
        }

        override fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle): Bundle {
            val skus = skusBundle.getStringArrayList("ITEM_ID_LIST") ?: return response(RESPONSE_DEVELOPER_ERROR)
            val details = skus.mapTo(ArrayList()) { sku ->
                JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("price", "") // Nothing is for sale here, so there is no price.
                    .toString()
            }
            return response(RESPONSE_OK).apply {
                putStringArrayList("DETAILS_LIST", details)
            }
        }

        override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String,
                                  developerPayload: String?): Bundle {
            val purchase = Intent(this@BillingServiceStandIn, PurchaseStandInActivity::class.java)
                .putExtra(PurchaseStandInActivity.EXTRA_SKU, sku)
            val buyIntent = PendingIntent.getActivity(this@BillingServiceStandIn, 0, purchase,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            return response(RESPONSE_OK).apply {
                putParcelable("BUY_INTENT", buyIntent)
            }
        }

        private fun response(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }
    }

    companion object {
        private const val RESPONSE_OK = 0
        private const val RESPONSE_DEVELOPER_ERROR = 5
    }
}
