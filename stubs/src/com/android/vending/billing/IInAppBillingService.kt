/*
 * Stand-in for Google Play's in-app billing service interface (the IInAppBillingService AIDL, version 3), which
 * no registry reachable here serves. Written from the calls in purchasing/PurchaseManager.kt and
 * store/billing/BillingRepository.kt: the three calls they make, each answering with a Bundle whose
 * RESPONSE_CODE is 0 when the call succeeded.
 * Stub is the local side only: asInterface gives back the Stub that a bound service returned from onBind.
 * BillingServiceStandIn is the one implementation here, and it answers unpaid.
 */
package com.android.vending.billing

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException

interface IInAppBillingService : IInterface {

    /** The SKUs of [type] owned by [packageName]: INAPP_PURCHASE_ITEM_LIST, and INAPP_CONTINUATION_TOKEN if more follow. */
    @Throws(RemoteException::class)
    fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?): Bundle

    /** One JSON object per SKU of the ITEM_ID_LIST in [skusBundle], in DETAILS_LIST. */
    @Throws(RemoteException::class)
    fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle): Bundle

    /** The PendingIntent that starts the purchase of [sku], in BUY_INTENT. */
    @Throws(RemoteException::class)
    fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String,
                     developerPayload: String?): Bundle

    abstract class Stub : Binder(), IInAppBillingService {

        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"

            /** The service behind [binder] when it is a Stub in this process; null otherwise. */
            @JvmStatic
            fun asInterface(binder: IBinder?): IInAppBillingService? {
                return binder?.queryLocalInterface(DESCRIPTOR) as? IInAppBillingService
            }
        }
    }
}
