package com.example.breton.publicationxmlparser.store

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.vending.billing.IInAppBillingService
import com.android.vending.billing.PurchaseStandInActivity
import com.example.breton.publicationxmlparser.MainActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.billing.BillingRepository
import com.example.breton.publicationxmlparser.store.pubdetail.PubDetailActivity
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.standin.Device
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

// Test-side helpers for the store's screens: how a user finds what a screen shows.

internal val app get() = RuntimeEnvironment.getApplication()

/** Every view under this one, itself first. */
internal fun View.allViews(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: listOf())

/** The texts shown under this view. */
internal fun View.texts(): List<String> =
        allViews().filter { it.visibility == View.VISIBLE }.mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotEmpty() }

/** The row at [position], scrolled into view. */
internal fun RecyclerView.rowAt(position: Int): View {
    scrollToPosition(position)
    Device.waitFor { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The screens a test opened, in order. */
private val opened = ArrayList<ActivityController<*>>()

/** Opens a screen as the app starts it, to be closed by [closeScreens]. */
internal fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { opened.add(it) }

/**
 * Lets the screens' background work end, then closes them as leaving them would, so that nothing
 * of one test (a receiver, a redraw) runs in the next.
 */
internal fun closeScreens() {
    Device.settle()
    opened.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
    opened.clear()
}

/** The main screen on its store tab, once the catalogue from the stand-in server fills it. */
internal fun launchStorefront(): ActivityController<MainActivity> {
    Device.installPlayStore()
    Device.boot()
    val main = start(MainActivity::class.java)
    Device.waitFor { main.get().storefrontList().adapter!!.itemCount > 2 }
    Device.settle()
    return main
}

/**
 * Runs the main looper one task at a time until [condition] holds, so that a state the screens
 * show only briefly (a fast download's progress) is seen.
 */
internal fun stepUntil(timeoutMillis: Long = 20000, condition: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        if (looper.nextScheduledTaskTime != Duration.ZERO) looper.runOneTask()
        Thread.sleep(1)
    }
}

internal fun MainActivity.storefrontList(): RecyclerView =
        supportFragmentManager.findFragmentById(R.id.mainActivityContainer)!!.view!!.findViewById(R.id.storefrontRecyclerView)!!

/** The publication detail screen for [id], once its publication is loaded. */
internal fun openDetail(id: Int): PubDetailActivity {
    val intent = Intent(app, PubDetailActivity::class.java).putExtra("pub", id)
    val detail = start(PubDetailActivity::class.java, intent).get()
    Device.waitFor { detail.publication != null || detail.isFinishing }
    return detail
}

/** Leaves a publication on disk as a finished download does. */
internal fun downloaded(guid: String): File =
        File(Util.getPublicationDirectory(app), guid).apply { mkdirs(); File(this, "index.xml").writeText("<publication/>") }

/**
 * BillingRepository keeps its service connection in a static field, which outlives the test that
 * bound it. Android drops the connection when that service goes; this does it for the test.
 */
internal fun dropBillingConnection() =
        BillingRepository(app).onServiceDisconnected(ComponentName("com.android.vending", "billing"))

/**
 * Test-side Play billing that sells every SKU at [PRICE]. Its purchase screen takes the payment
 * when [paid]; otherwise it is the stand-in's purchase screen, whose purchase fails.
 */
class PricedBilling(private val paid: Boolean) : Service() {
    override fun onBind(intent: Intent): IBinder = object : IInAppBillingService.Stub() {
        override fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?) =
                Bundle().apply {
                    putInt("RESPONSE_CODE", 0)
                    putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList())
                }

        override fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle) =
                Bundle().apply {
                    putInt("RESPONSE_CODE", 0)
                    putStringArrayList("DETAILS_LIST", skusBundle.getStringArrayList("ITEM_ID_LIST")!!
                            .mapTo(ArrayList()) { JSONObject().put("productId", it).put("price", PRICE).toString() })
                }

        override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?): Bundle {
            val screen = Intent(app, if (paid) PaidPurchaseActivity::class.java else PurchaseStandInActivity::class.java)
                    .putExtra("sku", sku)
            return Bundle().apply {
                putInt("RESPONSE_CODE", 0)
                putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
        }
    }

    companion object {
        const val PRICE = "€1.99"
    }
}

/** Test-side purchase screen of Play that takes the payment for its SKU. */
class PaidPurchaseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", JSONObject().put("productId", intent.getStringExtra("sku")).toString()))
        finish()
    }
}
