/*
 * Shows the detail screen for one publication and drives its buy, download, view, favorite and
 * delete actions, plus a pager of preview images. Details come from the presenter: loadPubDetails
 * asks for them by the id in the launching intent, and the presenter answers through the
 * PubDetailView callbacks, mostly pubLoaded. The loaded entity is held in publication, and every
 * button, progress bar and menu state is derived from it. That entity is replaced whenever
 * pubLoaded runs or a local "PUBLICATION_UPDATED" broadcast carries the same id. Purchases return
 * through onActivityResult, which records the SKU, may start a download and then reloads the
 * details.
 */
package com.example.breton.publicationxmlparser.store.pubdetail

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.Xml
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.example.breton.publicationxmlparser.BaseActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.bookshelf.DownloadedPubRepository
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.printvalidation.ExternalSubscriptionValidator
import com.example.breton.publicationxmlparser.purchasing.PurchaseManager
import com.example.breton.publicationxmlparser.settings.ARG_SETTING_MODEL
import com.example.breton.publicationxmlparser.settings.SettingDetailActivity
import com.example.breton.publicationxmlparser.settings.SettingModel
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.billing.BillingRepository
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Most handlers return early while publication is null, so nothing acts until the first pubLoaded
 * callback has stored an entity.
 */
class PubDetailActivity : BaseActivity(), PubDetailView {

    val TAG = "PubDetailActivity"
    /**
     * Built lazily on first use, so the repositories are created only after the activity has a
     * context; loadPubDetails in onStart is normally the first use.
     */
    private val pubDetailPresenter: PubDetailPresenter by lazy {
        PubDetailPresenter(this, PubDetailRepository(), BillingRepository(applicationContext), DownloadedPubRepository(Util.getPublicationDirectory(this)))
    }
    /**
     * Registered in onStart and unregistered in onStop, so progress updates reach the screen only
     * while it is visible.
     */
    private val publicationUpdatedReceiver = PublicationUpdatedReceiver()
    var publication: MiradoEntity? = null
    private var previewManifest: PreviewManifest? = null
    /**
     * Zero-based position in previewManifest.fileNames; setPreviewButtonState resets it to 0 each
     * time a manifest arrives.
     */
    private var previewIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pub_detail)

        setSupportActionBar(findViewById(R.id.mainToolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val drawable = ContextCompat.getDrawable(this, R.drawable.icon_close_white)
        // The double-bang throws if the close icon resource cannot be loaded.
        DrawableCompat.setTint(drawable!!, Color.WHITE)
        supportActionBar?.setHomeAsUpIndicator(drawable)
    }

    override fun onStart() {
        super.onStart()

        LocalBroadcastManager.getInstance(this).registerReceiver(publicationUpdatedReceiver, IntentFilter("PUBLICATION_UPDATED"))
        // Runs on every start, so details are fetched again each time the screen returns to the
        // foreground.
        loadPubDetails()
    }

    override fun onStop() {
        super.onStop()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(publicationUpdatedReceiver)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_pub_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val favoriteGuids = StorefrontPrefs.favorites
        val isFavorite = favoriteGuids.contains(publication?.guid)
        val favoriteMenuItem = menu?.findItem(R.id.favoriteMenuItem)
        val deleteMenuItem = menu?.findItem(R.id.deleteMenuItem)
        // Integer division gives 127, so inactive icons are drawn at about half opacity.
        val alpha = 255 / 2
        favoriteMenuItem?.icon?.alpha = if (isFavorite) 255 else alpha
        deleteMenuItem?.icon?.alpha = if (publication?.isReadyToView == true) 255 else alpha
        // Delete is only enabled for a publication that is ready to view.
        deleteMenuItem?.isEnabled = publication?.isReadyToView == true

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // This check also covers the home item, so the close button does nothing until details
        // have loaded.
        if (publication == null) {
            return false
        }

        when (id) {
            android.R.id.home -> {
                supportFinishAfterTransition()
                return true
            }
            R.id.favoriteMenuItem -> {
                favoritePub(publication!!)
                return true
            }
            R.id.deleteMenuItem -> {
                deletePub(publication!!)
                return true
            }
        }

        return false
    }

    // PURCHASE
    //==============================================================================================
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        Dlog.d(TAG, "onActivityResult()")
        // Matches the request code passed to startIntentSenderForResult in purchasePub.
        if (requestCode == 1001) {
            val responseCode = data.getIntExtra("RESPONSE_CODE", 0)
            when (responseCode) {
                0 /* RESULT_OK*/ -> {
                    val purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA")!!
                    finalizePurchase(purchaseData)
                }
                7 /* ITEM_ALREADY_OWNED */ -> {
                    // An already-owned item is treated as purchased by its aspid; an empty aspid
                    // records nothing and starts no download.
                    val purchasedSku = publication?.aspid ?: ""
                    if (purchasedSku.isNotEmpty()) {
                        PurchaseManager.addPurchasedSku(purchasedSku)

                        if (!publication!!.isDownloaded) {
                            downloadPub(publication!!)
                        }
                    }
                }
                else -> {
                    showFailedPurchaseMessage(null)
                }
            }
        }

        // Runs for every request code and response, so the buttons are rebuilt from fresh details
        // after any purchase attempt.
        loadPubDetails()
    }

    private fun finalizePurchase(purchaseData: String) {
        try {
            // The purchase payload is JSON; a missing "productId" key or malformed text ends in
            // the failure toast and skips the download.
            val purchaseDataJson = JSONObject(purchaseData)
            val purchaseSku = purchaseDataJson.getString("productId")
            PurchaseManager.addPurchasedSku(purchaseSku)
            if (publication != null && !publication!!.isDownloaded) {
                downloadPub(publication!!)
            }
        } catch (e: JSONException) {
            showFailedPurchaseMessage(e)
        }
    }

    private fun showFailedPurchaseMessage(e: Exception?) {
        Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show()
        e?.printStackTrace()
    }

    //==============================================================================================

    // PubDetailView Interface
    //--------------------------------------------------------------------------------------------
    override fun pubLoaded(entity: MiradoEntity) {
        this.publication = entity
        // Starts an asynchronous fetch; its result arrives later on an OkHttp thread and only then
        // shows the preview controls.
        checkForPreviewManifest()
        entity.isPurchased = PurchaseManager.purchasedSkus.contains(entity.aspid)
        // A price is requested only when billing is permitted, the entity has an aspid and is not
        // already purchased; the presenter later calls priceReadyFor so the Buy label can include
        // it.
        if (Util.isUsingBillingPermission(this) && entity.aspid.isNotEmpty() && !entity.isPurchased) {
            pubDetailPresenter.getPriceFor(entity)
        }
        // Updates the entity's downloaded flags before the button state is computed below.
        Util.checkDownloadedStatus(applicationContext, arrayListOf(entity))
        entity.isPrintValidated = ExternalSubscriptionValidator.isValidated
        // pubLoaded may be called off the main thread, so all view work is posted here.
        runOnUiThread {
            val pubDetailImageView: ImageView = findViewById(R.id.pubDetailImageView)
            Util.loadPublicationPubDetailImage(pubDetailImageView, entity)
            val pubDetailLoginButton: Button = findViewById(R.id.pubDetailLoginButton)
            pubDetailLoginButton.setOnClickListener { openLogin() }
            val pubDetailActionButton: Button = findViewById(R.id.pubDetailActionButton)
            pubDetailActionButton.setOnClickListener { onActionButtonClicked() }
            val pubDetailNameView: TextView = findViewById(R.id.pubDetailNameView)
            pubDetailNameView.text = entity.name
            val pubDetailIssueTagView: TextView = findViewById(R.id.pubDetailIssueTagView)
            pubDetailIssueTagView.text = entity.issueTag
            val pubDetailDescriptionView: TextView = findViewById(R.id.pubDetailDescriptionView)
            pubDetailDescriptionView.text = entity.description

            setButtonState()
            setProgressBarState()
            invalidateOptionsMenu()
        }
    }

    override fun pubNotFound() {
        runOnUiThread {
            Toast.makeText(applicationContext, getString(R.string.error_retrieving_details), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    // Subclass BroadcastReceiver
    //----------------------------------------------------------------------------------------------
    inner class PublicationUpdatedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // The double-bang throws if a broadcast arrives without the "miradoEntity" extra.
            val miradoEntity: MiradoEntity = intent.getParcelableExtra<MiradoEntity>("miradoEntity")!!
            val receivedEntityId = miradoEntity.id

            // Updates for other publications are ignored; a match replaces the stored entity
            // wholesale, including its percentDownloaded.
            if (publication != null && receivedEntityId == publication!!.id) {
                runOnUiThread {
                    publication = miradoEntity
                    setProgressBarState()
                    setButtonState()
                    invalidateOptionsMenu()
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    internal fun onActionButtonClicked() {
        if (publication == null) { return }

        // Dispatch is by the label set in setButtonState; Buy uses contains because the label has
        // the price appended, while the other two labels are compared whole, ignoring case.
        if (findViewById<Button>(R.id.pubDetailActionButton).text.toString().contains(getString(R.string.buy))) {
            purchasePub(publication!!)
        }

        if (findViewById<Button>(R.id.pubDetailActionButton).text.toString().equals(getString(R.string.status_ready_to_view), true)) {
            Util.viewPublication(this, publication!!)
        }

        if (findViewById<Button>(R.id.pubDetailActionButton).text.toString().equals(getString(R.string.storefrontButtonDownload), true)) {
            downloadPub(publication!!)
        }
    }

    internal fun openLogin() {
        val intent = Intent(this, SettingDetailActivity::class.java)
        // The title string is looked up by name at runtime; if no such resource exists,
        // getIdentifier yields 0 and getString throws.
        val titleId = getString(resources.getIdentifier("settings_account", "string", packageName))
        intent.putExtra(ARG_SETTING_MODEL, SettingModel("print_validation", titleId))
        startActivity(intent)
    }

    private fun loadPubDetails() {
        // A launch without the "pub" extra asks the presenter for id 0.
        val pubId = intent.getIntExtra("pub", 0)
        pubDetailPresenter.getPubDetails(pubId)
    }

    private fun deletePub(pub: MiradoEntity) {
        // Deletion happens only on the positive button; the presenter then reports through
        // pubDeleted or pubNotDeleted.
        AlertDialog.Builder(this)
                .setTitle(String.format(getString(R.string.are_you_sure_delete_title), pub.name))
                .setMessage(getString(R.string.are_you_sure_delete_message))
                .setPositiveButton(getString(R.string.are_you_sure_delete_OK)) { _, _ ->
                    pubDetailPresenter.deletePub(pub)
                }
                .setNegativeButton(getString(R.string.are_you_sure_delete_cancel), null)
                .show()
    }

    private fun favoritePub(pub: MiradoEntity) {
        val favoriteGuids = StorefrontPrefs.favorites.toMutableSet()
        // Refreshes isDownloaded first, because a publication can only be added to favorites once
        // it is downloaded; removing a favorite is always allowed.
        Util.checkDownloadedStatus(applicationContext, arrayListOf(pub))
        if (favoriteGuids.contains(pub.guid)) {
            favoriteGuids.remove(pub.guid)
        } else if (pub.isDownloaded) {
            favoriteGuids.add(pub.guid)
        }

        // Stored back as an immutable copy, then the menu is rebuilt so the star icon's opacity
        // follows the new state.
        StorefrontPrefs.favorites = favoriteGuids.toSet()
        invalidateOptionsMenu()
    }

    private fun downloadPub(pub: MiradoEntity) {
        pubDetailPresenter.downloadPub(pub)
    }

    private fun purchasePub(pub: MiradoEntity) {
        val handler = Handler(Looper.getMainLooper())
        // The buy intent is fetched and launched from a main-thread post; a null intent from the
        // billing repository ends in a toast instead of a purchase screen.
        handler.post {
            val buyIntent: PendingIntent? = pubDetailPresenter.billingRepository.getBuyIntent(pub)
            if (buyIntent != null) {
                this.startIntentSenderForResult(buyIntent.intentSender, 1001, Intent(), 0, 0, 0)
            } else {
                Toast.makeText(applicationContext, getString(R.string.unable_to_attempt_purchase), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun pubDeleted() {
        // Reloading rebuilds the buttons, so after deletion the action button no longer shows the
        // view label.
        loadPubDetails()
        runOnUiThread {
            Toast.makeText(applicationContext, getString(R.string.pub_deleted), Toast.LENGTH_LONG).show()
        }
    }

    override fun pubNotDeleted() {
        runOnUiThread {
            Toast.makeText(applicationContext, getString(R.string.error_deleting_pub), Toast.LENGTH_LONG).show()
        }
    }

    override fun priceReadyFor(entity: MiradoEntity) {
        runOnUiThread {
            setButtonState()
        }
    }
    //--------------------------------------------------------------------------------------------

    internal fun setButtonState() {
        // The branches below run in priority order: ready to view, then downloading, then
        // paywalled, then plain download. The login button starts hidden and the action button
        // disabled before a branch decides.
        if (publication == null) { return }
        val isPubRefreshing = PublicationDownloadManager.isPublicationDownloading(publication!!)
        val loginButton = findViewById<Button>(R.id.pubDetailLoginButton)
        loginButton.visibility = View.GONE
        findViewById<Button>(R.id.pubDetailActionButton).isEnabled = false
        if (publication!!.isReadyToView) {
            findViewById<Button>(R.id.pubDetailActionButton).text = getString(R.string.status_ready_to_view)
            findViewById<Button>(R.id.pubDetailActionButton).isEnabled = true
        } else if (isPubRefreshing) {
            findViewById<Button>(R.id.pubDetailActionButton).setText(R.string.please_wait)
            findViewById<Button>(R.id.pubDetailActionButton).isEnabled = false
        } else if (publication!!.premium && !ExternalSubscriptionValidator.isWithinSubscription(publication!!.date) && !publication!!.isPurchased) {
            // Buy is offered only when both the SKU and a price are known; otherwise the button
            // stays disabled as subscribers-only.
            if (publication!!.aspid.isNotEmpty() && publication!!.price.isNotEmpty()) {
                val buyString = getString(R.string.buy)
                findViewById<Button>(R.id.pubDetailActionButton).text = "$buyString ${publication!!.price}"
                findViewById<Button>(R.id.pubDetailActionButton).isEnabled = true
                if ("http://subscriptions.example/zen-cart/ovplugin/esm_validate.php".isNotEmpty() && publication!!.periodicalId.isNotEmpty()) {
                    // The login button is shown only in the two paywalled branches, and only when
                    // the publication has a periodical id.
                    loginButton.visibility = View.VISIBLE
                }
            } else {
                findViewById<Button>(R.id.pubDetailActionButton).setText(R.string.subscribers_only)
                findViewById<Button>(R.id.pubDetailActionButton).isEnabled = false
                if ("http://subscriptions.example/zen-cart/ovplugin/esm_validate.php".isNotEmpty() && publication!!.periodicalId.isNotEmpty()) {
                    loginButton.visibility = View.VISIBLE
                }
            }
        } else {
            findViewById<Button>(R.id.pubDetailActionButton).setText(R.string.storefrontButtonDownload)
            findViewById<Button>(R.id.pubDetailActionButton).isEnabled = true
        }
    }

    internal fun setProgressBarState() {
        if (publication == null) { return }
        val percent = publication!!.percentDownloaded
        // The bar is shown only for 1 to 99 percent: 0 and 100 hide it, while 42 shows it filled
        // to 42.
        if (1 > percent || 99 < percent) {
            findViewById<ProgressBar>(R.id.pubDetailProgress).visibility = View.INVISIBLE
        } else {
            findViewById<ProgressBar>(R.id.pubDetailProgress).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.pubDetailProgress).progress = percent
        }
    }

    // PREVIEW MANIFEST
    //----------------------------------------------------------------------------------------------
    internal fun setPreviewButtonState() {
        if (previewManifest == null) {
            findViewById<ImageButton>(R.id.previewLeftButton).visibility = View.GONE
            findViewById<ImageButton>(R.id.previewRightButton).visibility = View.GONE
        } else {
            findViewById<ImageButton>(R.id.previewLeftButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.previewRightButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.previewLeftButton).setOnClickListener {
                leftPreviewButtonClicked()
            }
            findViewById<ImageButton>(R.id.previewRightButton).setOnClickListener {
                rightPreviewButtonClicked()
            }
            // Each newly loaded manifest restarts at its first page and loads that image into the
            // main cover view.
            previewIndex = 0
            setPreviewTextViewState()
            loadCurrentPreviewImage()
        }
    }

    private fun leftPreviewButtonClicked() {
        if (previewManifest != null) {
            // In a right-to-left manifest the left arrow moves forward, matching the page order of
            // the reading direction.
            if (previewManifest!!.isLTR) {
                // Left to Right
                decrementPreviewIndexAndLoadImage()
            } else {
                // Right to Left
                incrementPreviewIndexAndLoadImage()
            }
        }
    }

    private fun rightPreviewButtonClicked() {
        if (previewManifest != null) {
            if (previewManifest!!.isLTR) {
                // Left to Right
                incrementPreviewIndexAndLoadImage()
            } else {
                // Right to Left
                decrementPreviewIndexAndLoadImage()
            }
        }
    }

    private fun incrementPreviewIndexAndLoadImage() {
        // Stops at the last page: with 3 file names, index 2 returns without change.
        if (previewManifest == null || previewIndex >= previewManifest!!.fileNames.size - 1) {
            return
        }

        previewIndex += 1
        setPreviewTextViewState()
        loadCurrentPreviewImage()
    }

    private fun decrementPreviewIndexAndLoadImage() {
        // Stops at the first page, so index 0 never goes negative.
        if (previewIndex <= 0) {
            return
        }

        previewIndex -= 1
        setPreviewTextViewState()
        loadCurrentPreviewImage()
    }

    private fun setPreviewTextViewState() {
        if (previewManifest == null) {
            findViewById<TextView>(R.id.previewTextView).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.previewTextView).visibility = View.VISIBLE
            // Displays one-based positions, so index 0 of 3 files formats as page 1 of 3.
            val current = previewIndex + 1
            val total = previewManifest?.fileNames?.size
            findViewById<TextView>(R.id.previewTextView).text = getString(R.string.store_preview_status, current, total)
        }
    }

    private fun loadCurrentPreviewImage() {
        // Guards against an index outside the list, such as an empty manifest, where
        // setPreviewButtonState still asks for index 0.
        if (previewManifest == null || previewIndex < 0 || previewIndex >= previewManifest!!.fileNames.size) {
            return
        }

        val lastPreviewFilename = previewManifest!!.fileNames.get(previewIndex)
        if (publication != null) {
            val lastPathItem = Util.getLastPathElement(publication!!.url)
            // Preview files are assumed to sit next to the publication URL: the last path element
            // returned by Util.getLastPathElement is swapped for the preview file name.
            // String.replace swaps every occurrence of that text, not only the final segment.
            val replacementURL = publication!!.url.replace(lastPathItem, lastPreviewFilename)
            loadPreviewWithURL(replacementURL)
        }
    }

    private fun loadPreviewWithURL(url: String) {
        // The cover is hidden while Glide loads, so the previous page does not stay visible under
        // the new one.
        findViewById<ImageView>(R.id.pubDetailImageView).visibility = View.INVISIBLE
        Glide.with(findViewById<ImageView>(R.id.pubDetailImageView).context)
                .load(url)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        findViewById<ImageView>(R.id.pubDetailImageView).visibility = View.VISIBLE
                        // Returning false lets Glide still apply its own error handling to the
                        // view; the listener only restores visibility.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        findViewById<ImageView>(R.id.pubDetailImageView).visibility = View.VISIBLE
                        // Returning false lets Glide set the loaded drawable into the view itself.
                        return false
                    }
                })
                .into(findViewById<ImageView>(R.id.pubDetailImageView))
    }

    private fun checkForPreviewManifest() {
        try {
            if (publication == null) { return }
            val lastPathItem = Util.getLastPathElement(publication!!.url)
            // The manifest is looked up at a fixed name in the same directory as the publication
            // URL.
            val manifestURL = publication!!.url.replace(lastPathItem, "preview_manifest.xml")

            val manifestRequest = Request.Builder().url(manifestURL).build()

            // A new client is built for each lookup; the request is enqueued, so both callbacks
            // run on an OkHttp background thread.
            val client = OkHttpClient()

            client.newCall(manifestRequest).enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    // A network failure is only logged; the preview arrows stay in whatever state
                    // they already had.
                    Dlog.d(TAG, "previewManifest failure: ${e.localizedMessage}")
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        response.close()
                        throw IOException("Unexpected code $response")
                    } else {
                        val previewManifestResponseBody = response.body()
                        if (previewManifestResponseBody != null) {
                            // Parsing runs on this background thread and assigns previewManifest,
                            // after which the buttons are updated on the main thread.
                            parsePreviewManifestResponse(previewManifestResponseBody)

                            runOnUiThread {
                                setPreviewButtonState()
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Catches errors raised while building the request, such as an unusable URL, before
            // any call is made.
            e.printStackTrace()
        }
    }

    internal fun parsePreviewManifestResponse(previewManifestResponseBody: ResponseBody) {
        // Reads the whole body into memory as one string before parsing.
        val xmlResult = previewManifestResponseBody.string()
        val previewManifestXMLParser = PreviewManifestXMLParser()
        // A malformed manifest leaves the publication without preview pages.
        try {
            previewManifestXMLParser.parseResponse(xmlResult)
        } catch (e: XmlPullParserException) {
            Dlog.d(TAG, "previewManifest parse failure: ${e.localizedMessage}")
        }
    }

    private inner class PreviewManifestXMLParser {

        fun parseResponse(xmlResult: String) {
            // Namespace processing is off, so tag names are matched as plain text.
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(xmlResult.byteInputStream(), null)
            // Moves to the root element; a document whose first tag is not AvailablePreviewImages
            // fails the require in readResult with an XmlPullParserException.
            parser.nextTag()
            // Assigns only after a complete parse, so a parse failure leaves any earlier manifest
            // in place.
            previewManifest = readResult(parser)
        }

        private fun readResult(parser: XmlPullParser) : PreviewManifest {
            val resultManifest = PreviewManifest()

            parser.require(XmlPullParser.START_TAG, null, "AvailablePreviewImages")
            // Without the attribute the pages read right to left, as with any value but "true".
            val leftToRightAttr: String? = parser.getAttributeValue(null, "LeftToRightReading")
            resultManifest.isLTR = java.lang.Boolean.parseBoolean(leftToRightAttr)
            while (parser.next() != XmlPullParser.END_TAG) {
                // Skips whitespace text and any start tag other than PreviewImage, compared
                // ignoring case.
                if (parser.eventType != XmlPullParser.START_TAG || !parser.name.equals("PreviewImage", true)) {
                    continue
                }
                parser.require(XmlPullParser.START_TAG, null, "PreviewImage")
                // readText leaves the parser on the closing PreviewImage tag, which the following
                // require checks.
                val filename = readText(parser)
                // Names are kept in document order, which is the order the preview pager steps
                // through.
                resultManifest.fileNames.add(filename)
                parser.require(XmlPullParser.END_TAG, null, "PreviewImage")
            }
            return resultManifest
        }

        private fun readText(parser: XmlPullParser): String {
            var result = ""
            // An empty element yields "" and leaves the parser on its end tag, so an empty file
            // name is still added to the list.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.text
                parser.nextTag()
            }
            return result
        }
    }

    private inner class PreviewManifest {
        /**
         * readResult always overwrites this default from the LeftToRightReading attribute.
         */
        var isLTR: Boolean = true
        val fileNames: ArrayList<String> = ArrayList()
    }

}
