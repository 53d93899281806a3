package com.example.breton.publicationxmlparser.viewer.markup

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ViewFlipper

import com.bumptech.glide.Glide
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.analytics.AnalyticsManager
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup

import java.io.File
import java.util.HashMap

/**
 * Markup view which is used to display a slide show.
 */
class SlideshowViewFlipper : ViewFlipper, MarkupDisplayer, View.OnClickListener {
    private var animationIn: Animation? = null
    private var animationOut: Animation? = null
    private var ovMarkup: OVMarkup? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    /**
     * Creates the content of the slide show, using Glide to show each of the assets. Each of the views
     * containing an asset image is added to this SlideshowViewFlipper.
     */
    fun createSlideshow(ovMarkup: OVMarkup, basePath: String) {
        this.ovMarkup = ovMarkup

        // The asset is required; a markup without one throws here.
        val asset = ovMarkup.asset!!
        val slideShowItems = asset.slideShowItems

        // The slide show event is broadcast once when it is created, not each time it is
        // displayed.
        val markupEventIntent = Intent("MARKUP_EVENT")

        val info = HashMap<String, String?>()
        info.put("Slide_Show", asset.name)

        markupEventIntent.putExtra("ovMarkup", ovMarkup)
        markupEventIntent.putExtra("eventType", AnalyticsManager.SlideShowEvent)
        markupEventIntent.putExtra("info", info)

        LocalBroadcastManager.getInstance(context).sendBroadcast(markupEventIntent)

        setBackgroundColor(asset.slideShowColor)

        // Seconds to milliseconds, truncated, e.g. 0.5 gives 500 and 2.75 gives 2750.
        val transitionDuration = (asset.slideShowTransitionDuration * 1000.toFloat()).toInt()
        val visibleTime = (asset.slideShowVisibleTime * 1000.toFloat()).toInt()

        for (osi in slideShowItems) {
            val ovAsset = osi.ovAsset
            // Items without an asset are skipped, so child indexes count only the images actually
            // added.
            if (ovAsset != null) {
                val assetFile = File(basePath, ovAsset.value)

                val imageView = ImageView(context)
                // Glide loads the image asynchronously; it appears in the view after it has been
                // added.
                Glide.with(context).load(assetFile).into(imageView)

                addView(imageView)
            }
        }

        // Set the transition based on the transition type (fade or move)
        if ("fade".equals(asset.slideShowEffect, ignoreCase = true)) {
            animationIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            animationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
        } else if ("move".equals(asset.slideShowEffect, ignoreCase = true)) {
            // A "move" effect requires a direction (null throws); the match ignores case and
            // unknown values fall back to left.
            when (asset.slideShowDirection!!.toLowerCase()) {
                "bottom" -> {
                    animationIn = AnimationUtils.loadAnimation(context, R.anim.move_in_from_bottom)
                    animationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_with_scale)
                }

                "top" -> {
                    animationIn = AnimationUtils.loadAnimation(context, R.anim.move_in_from_top)
                    animationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_with_scale)
                }

                "right" -> {
                    animationIn = AnimationUtils.loadAnimation(context, R.anim.move_in_from_right)
                    animationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_with_scale)
                }

                "left" -> {
                    animationIn = AnimationUtils.loadAnimation(context, R.anim.move_in_from_left)
                    animationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_with_scale)
                }

                else ->
                {
                    animationIn = AnimationUtils.loadAnimation(context, R.anim.move_in_from_left)
                    animationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_with_scale)
                }

            }
        }

        // For effects other than fade or move nothing is loaded, and the flipper's in and out
        // animations are left unchanged.
        if (animationIn != null) {
            animationIn!!.duration = transitionDuration.toLong()
            inAnimation = animationIn
        }

        if (animationOut != null) {
            animationOut!!.duration = transitionDuration.toLong()
            outAnimation = animationOut
        }

        // Uses the same millisecond conversion as the transition duration.
        setFlipInterval(visibleTime)

        // Fullscreen-only slide shows get no click listener, so onClick() never runs for them.
        if (!asset.isSlideShowFullScreenOnly) {
            setOnClickListener(this)
        }

        // Flipping starts right away, before isCurrent(); isNotCurrent() stops it.
        startFlipping()
    }

    /**
     * The slide show becomes the current markup. Show it and start displaying the slide show.
     */
    override fun isCurrent(isMarkupVisible: Boolean) {
        visibility = View.VISIBLE
        // dispose() drops the click listener, so a revisited slide show gets it back here.
        if (ovMarkup?.asset?.isSlideShowFullScreenOnly == false) setOnClickListener(this)
        startFlipping()
    }

    override fun isNotCurrent() {
        visibility = View.GONE
        stopFlipping()
    }

    override fun dispose() {
        // Stop listening for clicks
        setOnClickListener(null)
    }

    /**
     * User clicked on a slide of the slide show. If the slide show allows fullscreen, broadcast the
     * markup and the slide index. Not called if the slide show is set to be fullscreen only, as the
     * click listener is not set in this case.
     */
    override fun onClick(view: View) {
        if (ovMarkup != null) {
            val asset = ovMarkup!!.asset
            if (asset != null && asset.isSlideShowFullScreen) {
                val slideShowSelectedIntent = Intent("MARKUP_SLIDESHOW_SELECTED")
                slideShowSelectedIntent.putExtra("ovMarkup", ovMarkup)
                // The index counts only the image views that were added, which may differ from the
                // slide show item index.
                slideShowSelectedIntent.putExtra("slideIndex", displayedChild)
                LocalBroadcastManager.getInstance(context).sendBroadcast(slideShowSelectedIntent)
            }
        }
    }

    private fun init() {
        // Do nothing
    }
}
