/*
 * Binds to the Google Play in-app billing service and records purchased SKUs. init binds using the
 * application context. Once the service connects, getPurchases runs on a new thread and pages
 * through the owned in-app items, adding each SKU to the set kept in StorefrontPrefs.
 * purchasedSkus reads that stored set on every access, so it also reflects SKUs added directly
 * through addPurchasedSku.
 */
package com.example.breton.publicationxmlparser.purchasing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.android.vending.billing.IInAppBillingService
import com.example.breton.publicationxmlparser.store.StorefrontPrefs

/* To link with Google Play for in-app billing */

object PurchaseManager {
    private lateinit var context: Context
    private var billingService: IInAppBillingService? = null
    val purchasedSkus: Set<String>
        get() = StorefrontPrefs.getPurchasedSkus()

    fun init(ctx: Context) {
        // With no application context, nothing is bound and billingService stays null.
        if (ctx.applicationContext != null) {
            context = ctx.applicationContext
            val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
            serviceIntent.setPackage("com.android.vending")
            context.bindService(serviceIntent, object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    billingService = IInAppBillingService.Stub.asInterface(service)
                    // onServiceConnected runs on the main thread, so the blocking billing call is
                    // made on a separate thread.
                    val thread = Thread(Runnable { this@PurchaseManager.getPurchases() })
                    thread.start()
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    billingService = null
                }
            }, Context.BIND_AUTO_CREATE)
        }
    }

    private fun getPurchases(continuationToken: String = "") {
        val purchasesBundle =
            billingService!!.getPurchases(3, context.packageName, "inapp", continuationToken)
        // A response code of 0 means success; any other code stops paging without adding anything.
        if (purchasesBundle.getInt("RESPONSE_CODE") == 0) {
            val token = purchasesBundle.getString("INAPP_CONTINUATION_TOKEN")
            val purchaseItems = purchasesBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")
            for (sku in purchaseItems) {
                addPurchasedSku(sku)
            }
            // Each page that carries a continuation token triggers one more recursive request.
            if (token != null)
                getPurchases(token)
        }
    }

    fun addPurchasedSku(sku: String) {
        // Adding a SKU that is already present leaves the stored set unchanged.
        val set: MutableSet<String> = HashSet(StorefrontPrefs.getPurchasedSkus())
        set.add(sku)
        StorefrontPrefs.setPurchasedSkus(set)
    }
}
