/*
 * Shows one showcase row of a RecyclerView in one of two forms, chosen by the type of the row's
 * root view. A LinearLayout root gives an ad row: the first entity's image and name, plus an ad
 * image whose details AdLoaderTask fetches and parses with AdXmlParser on a background thread,
 * then applies on the main thread. Any other root is treated as a ViewFlipper that fades between
 * one inflated card per entity. Image clicks open the publication detail screen, and ad clicks
 * send a local broadcast carrying the ad link. bindShowcase rebuilds the row only when it receives
 * a different list.
 */
package com.example.breton.publicationxmlparser.store.viewholders

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper

import com.bumptech.glide.Glide
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.printvalidation.ExternalSubscriptionValidator
import com.example.breton.publicationxmlparser.printvalidation.PrintValidationListener
import com.example.breton.publicationxmlparser.settings.SettingListActivity
import com.example.breton.publicationxmlparser.store.pubdetail.PubDetailActivity
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Util

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import org.xmlpull.v1.XmlPullParserException

/**
 * Tag used in the ad loader's log messages.
 */
const val TAG = "[AdLoaderTask]"

class ShowcaseHolder(
        itemView: View,
        private var showcaseMiradoEntities: ArrayList<MiradoEntity>
) : RecyclerView.ViewHolder(itemView), PrintValidationListener {

    /**
     * Set once in init from the root view type, and bindShowcase uses it to pick which setup to
     * repeat.
     */
    private val isAdShowcase: Boolean

    /**
     * Only assigned for flipper rows, and setupRegShowcase's non-null assertions depend on that
     * method running only when isAdShowcase is false.
     */
    private var viewFlipper: ViewFlipper? = null

    /**
     * These three are only assigned for LinearLayout rows, which setupAdShowcase's non-null
     * assertions depend on.
     */
    private var adPubImageView: ImageView? = null
    private var adPubTextView: TextView? = null
    private var adImageView: ImageView? = null

    init {
        // Any root that is not a LinearLayout is cast to ViewFlipper, so another layout type
        // throws ClassCastException here.
        if (itemView is LinearLayout) {
            adPubImageView = itemView.findViewById(R.id.showcaseAdPubImageView)
            adPubTextView = itemView.findViewById(R.id.showcaseAdPubTextView)
            adImageView = itemView.findViewById(R.id.showcaseAdImageView)

            isAdShowcase = true
            setupAdShowcase()
        } else {
            viewFlipper = itemView as ViewFlipper

            isAdShowcase = false
            setupRegShowcase()
        }
    }

    /**
     * ArrayList equality compares elements in order, so an equal list is skipped without
     * rebuilding. An empty list is stored, but the views keep showing the previous content.
     */
    fun bindShowcase(entities: ArrayList<MiradoEntity>) {
        if (entities == showcaseMiradoEntities) return

        showcaseMiradoEntities = entities
        if (entities.isEmpty()) return

        if (isAdShowcase) {
            setupAdShowcase()
        } else {
            setupRegShowcase()
        }
    }

    private fun setupRegShowcase() {
        val context = itemView.context

        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Clearing first keeps a rebind from appending new cards after the old ones.
        viewFlipper!!.removeAllViews()
        showcaseMiradoEntities.forEach {
            viewFlipper!!.addView(buildRegularShowcase(inflater, it))
        }

        // A single card needs no fade animations or flipping.
        if (showcaseMiradoEntities.size == 1) return

        val fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        val fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)

        // The resource durations are overridden to 500 ms for both the fade-in and the fade-out.
        fadeIn?.let {
            it.duration = 500
            viewFlipper?.inAnimation = fadeIn
        }

        fadeOut?.let {
            it.duration = 500
            viewFlipper?.outAnimation = fadeOut
        }

        // Each card stays up for 5000 ms, so three cards make a 15 second cycle.
        viewFlipper?.flipInterval = 5000
        viewFlipper?.startFlipping()
    }

    private fun setupAdShowcase() {
        // Needed because init calls this with the constructor's list, which may be empty.
        if (showcaseMiradoEntities.isEmpty()) return

        val entity = showcaseMiradoEntities[0]
        Util.loadPublicationShowcaseImage(adPubImageView!!, entity)

        adPubImageView!!.setOnClickListener(PubImageClickHandler(entity))

        adPubTextView!!.text = entity.name

        // Every setup starts a new fetch from the configured storefront ad URL.
        val adUrl = AppPropertiesManager.storefrontAdUrl
        AdLoaderTask().execute(adUrl)
    }

    /**
     * An inner class, so that onPostExecute can reach adImageView and itemView of the holder.
     */
    private inner class AdLoaderTask : AsyncTask<String, Void, AdXmlParser.AdDetails?>() {

        override fun doInBackground(vararg params: String): AdXmlParser.AdDetails? {
            val adUrl = params[0]

            val parser = AdXmlParser()

            try {
                val url = URL(adUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connect()
                // `use` closes the stream after parsing, including when parse throws.
                return conn.inputStream.use { parser.parse(it) }

            } catch (ex: MalformedURLException) {
                Log.e(TAG, "AdLoaderTask doInBackground() Bad URL :: ${ex.localizedMessage}")
            } catch (ex: IOException) {
                Log.e(TAG, "AdLoaderTask doInBackground() :: ${ex.localizedMessage}")
            } catch (ex: XmlPullParserException) {
                ex.printStackTrace()
            }

            // Any caught failure yields null, and onPostExecute then leaves the ad image
            // untouched.
            return null
        }

        override fun onPostExecute(adDetails: AdXmlParser.AdDetails?) {
            val adImage = adImageView

            // adImageView is null on flipper rows, so the ad is applied only on ad rows with
            // parsed details.
            if (adDetails != null && adImage != null) {
                Glide.with(itemView.context)
                        .load(adDetails.imageUrl)
                        .into(adImage)

                adImage.setOnClickListener(AdImageClickHandler(adDetails.linkUrl))
            }
        }

    }

    /**
     * Inflated against viewFlipper for its layout params but not attached, because
     * setupRegShowcase adds the card itself with addView.
     */
    private fun buildRegularShowcase(inflater: LayoutInflater, entity: MiradoEntity): View {
        val card = inflater.inflate(
                R.layout.showcase_item_layout, viewFlipper, false)

        val pubImageView = card
                .findViewById<ImageView>(R.id.showcasePubImageView)

        Util.loadPublicationShowcaseImage(pubImageView, entity)

        pubImageView.setOnClickListener(PubImageClickHandler(entity))

        val detailsTitle = card
                .findViewById<TextView>(R.id.showcaseDetailsTitle)
        detailsTitle.text = entity.name

        val detailsSubTitle = card
                .findViewById<TextView>(R.id.showcaseDetailsSubtitle)
        detailsSubTitle.text = entity.issueTag

        val detailsDescription = card
                .findViewById<TextView>(R.id.showcaseDetailsDescription)
        detailsDescription.text = entity.description

        // The button shows only when validation is possible and not yet done. INVISIBLE keeps its
        // space in the layout.
        val showValidateButtons =
                ExternalSubscriptionValidator.canValidate && !ExternalSubscriptionValidator.isValidated

        val validateButton = card.findViewById<Button>(R.id.validatePrintSubscriptionButton)
        validateButton.visibility = if (showValidateButtons) View.VISIBLE else View.INVISIBLE

        // Opens the settings screen with an extra that selects the print validation option.
        card.findViewById<Button>(R.id.validatePrintSubscriptionButton)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val context = v.context
                        val intent = Intent(context, SettingListActivity::class.java)
                        intent.putExtra(
                                "EXTRAS_INITIAL_MENU_OPTION",
                                "print_validation")
                        v.context.startActivity(intent)
                    }
                })

        return card
    }

    /**
     * Captures the entity at bind time, so a click passes that entity's id under the "pub" extra.
     */
    private inner class PubImageClickHandler(
            private val entity: MiradoEntity
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            val context = itemView.context
            val intent = Intent(context, PubDetailActivity::class.java)
            intent.putExtra("pub", entity.id)

            itemView.context.startActivity(intent)
        }
    }

    /**
     * The broadcast stays inside the app, and receivers registered for "SHOWCASE_AD_CLICKED" read
     * the link from "url".
     */
    private inner class AdImageClickHandler(
            private val linkUrl: String
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            val intent = Intent("SHOWCASE_AD_CLICKED")
            intent.putExtra("url", linkUrl)

            LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(intent)
        }
    }

    override fun onChanged() {

    }

    override fun onInfoButton() {

    }
}
