/*
 * Stand-in for Google Play's purchase screen, which the buy intent of the in-app billing service opens and which
 * is not there here. BillingServiceStandIn's buy intent starts it. No payment can be taken here, so every
 * purchase comes back failed: the result is RESULT_CANCELED with a RESPONSE_CODE of ERROR and no purchase data.
 */
package com.android.vending.billing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

class PurchaseStandInActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "purchase of '${intent.getStringExtra(EXTRA_SKU)}' failed: no payment can be taken")
        setResult(RESULT_CANCELED, Intent().putExtra("RESPONSE_CODE", RESPONSE_ERROR))
        finish()
    }

    companion object {
        internal const val EXTRA_SKU = "sku"
        private const val RESPONSE_ERROR = 6
        private const val TAG = "PurchaseStandIn"
    }
}
