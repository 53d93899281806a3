/*
 * Buys the issue with id 104 through the Play billing that Device.installPlayStore sets up, with a
 * PricedBilling that either fails or pays. purchaseOnPlay runs the purchase screen the detail
 * asked for and returns its result to the detail under the original request code. A failed
 * purchase must show a toast, keep the price on the button and record no SKU. A paid purchase must
 * record the SKU and queue the download; once that download is stopped, the issue must offer
 * Download. After each test the screens are closed and the billing connection is dropped.
 */
package com.example.breton.publicationxmlparser.store

import android.app.Activity
import android.widget.Button
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.purchasing.PurchaseManager
import com.example.breton.publicationxmlparser.store.pubdetail.PubDetailActivity
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.standin.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BuyingTest {

    /**
     * The SKU that PurchaseManager.purchasedSkus must hold after a paid purchase.
     */
    private val sku = "com.example.newsreader.daily_2025_09_08"

    /** The detail screen of the issue sold on its own (aspid), with Play's billing of [billing]. */
    private fun openSoldIssue(billing: PricedBilling): PubDetailActivity {
        Device.installPlayStore(billing)
        Device.boot()
        PubstoreRepository.syncPublist()
        dropBillingConnection()
        return openDetail(104)
    }

    /** Play's part: its purchase screen runs, and its result goes back to the screen that asked. */
    private fun purchaseOnPlay(detail: PubDetailActivity) {
        // The detail first asks for an IntentSender. The purchase screen's own intent is then read
        // from the application's shadow, where Robolectric records it rather than starting it.
        Device.waitFor { shadowOf(detail).lastIntentSenderRequest != null }
        val request = shadowOf(detail).lastIntentSenderRequest
        val screenIntent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = start(Class.forName(screenIntent.component!!.className) as Class<Activity>, screenIntent).get()
        // Delivers the screen's result code and result intent under the detail's request code, as
        // the system would when the screen returns.
        shadowOf(detail).callOnActivityResult(request.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @After
    fun close() {
        closeScreens()
        dropBillingConnection()
    }

    @Test
    fun aFailedPurchaseToastsAndTheIssueStaysForSale() {
        val detail = openSoldIssue(PricedBilling(paid = false))
        val action = detail.findViewById<Button>(R.id.pubDetailActionButton)!!
        Device.waitFor { action.text.toString() == "Buy ${PricedBilling.PRICE}" }

        action.performClick()
        purchaseOnPlay(detail)
        assertEquals("The purchase failed.", ShadowToast.getTextOfLatestToast())
        Device.settle()
        assertEquals("Buy ${PricedBilling.PRICE}", action.text.toString())
        assertTrue(PurchaseManager.purchasedSkus.isEmpty())
    }

    @Test
    fun aPaidPurchaseUnlocksTheIssueAndQueuesItsDownload() {
        val detail = openSoldIssue(PricedBilling(paid = true))
        val action = detail.findViewById<Button>(R.id.pubDetailActionButton)!!
        Device.waitFor { action.text.toString() == "Buy ${PricedBilling.PRICE}" }
        // The finally block stops the download even when an assertion fails, so it does not keep
        // running after the test.
        try {
            action.performClick()
            purchaseOnPlay(detail)
            Device.waitFor { action.text.toString() == "Please wait" }
            assertEquals(setOf(sku), PurchaseManager.purchasedSkus)
            assertTrue(PublicationDownloadManager.isPublicationDownloading(detail.publication!!))
        } finally {
            PublicationDownloadManager.stopDownloadFor(detail.publication!!)
        }
        // Unlocked: with no download running, the issue offers its download.
        val reopened = openDetail(104).findViewById<Button>(R.id.pubDetailActionButton)!!
        Device.waitFor { reopened.text.toString() == "Download" }
    }
}
