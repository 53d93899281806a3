/*
 * Uses the bound Play Store in-app billing service to read an item's price and to get the pending
 * intent that opens its purchase screen. The service is kept in a companion field shared by all
 * instances. A new repository binds only while that field is null, and the connection callbacks
 * set and clear it. Both queries use API version 3 and type "inapp", keyed by the entity's aspid.
 */
package com.example.breton.publicationxmlparser.store.billing

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import com.android.vending.billing.IInAppBillingService
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import org.json.JSONObject

class BillingRepository(val context: Context) : ServiceConnection {

    init {
        if (billingService == null) {
            val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").apply {
                setPackage("com.android.vending")
            }
            context.bindService(intent, this, Context.BIND_AUTO_CREATE)
        }
    }
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        billingService = IInAppBillingService.Stub.asInterface(service)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        billingService = null
    }

    fun getPrice(miradoEntity: MiradoEntity): String {
        // Before the service connects, or after it disconnects, the price is an empty string.
        val s = billingService ?: return ""
        val skuList = ArrayList<String>()
        val querySkus = Bundle()
        skuList.add(miradoEntity.aspid)
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList)
        val skuDetails = s.getSkuDetails(3, context.packageName, "inapp", querySkus)
        if (skuDetails.getInt("RESPONSE_CODE") == 0) {
            val productList = skuDetails.getStringArrayList("DETAILS_LIST")
            // The return inside the lambda exits getPrice itself, so only the first DETAILS_LIST
            // entry counts. An empty or missing list falls through to the empty string.
            productList?.forEachIndexed { _, thisResponse ->
                val elem = JSONObject(thisResponse)
                return elem.getString("price") ?: ""

            }
        }

        return ""
    }

    /**
     * From the point of this method what was purchased, will be passed when going to a purchase screen
     */
    @Throws(RemoteException::class)
    fun getBuyIntent(entity: MiradoEntity): PendingIntent? {

        val s = billingService ?: return null
        val bundle = s.getBuyIntent(3, context.packageName, entity.aspid, "inapp","")

        // A response code of 0 means success; any other code, or a missing connection, yields
        // null.
        if (bundle.getInt("RESPONSE_CODE") ==0) {
            return bundle.getParcelable("BUY_INTENT")
        }

        return null
    }

    companion object {
        private var billingService: IInAppBillingService? = null
    }
}
