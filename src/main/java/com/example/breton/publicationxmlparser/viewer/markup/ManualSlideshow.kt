/*
 * Shows a markup's slideshow as a swipeable pager of images with a current and total slide
 * counter. createSlideshow must run first: it stores the markup, base path and items, looks up the
 * views and fills the counter. The pager only gets its adapter and listeners in isCurrent, which
 * also resets to the first slide and broadcasts an analytics event. isNotCurrent calls dispose,
 * which removes them again, so each time the slideshow becomes current it starts fresh from slide
 * 1. When the asset is marked full screen, the pager's show-gallery callback broadcasts the markup
 * and slide index.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.analytics.AnalyticsManager
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.markup.OVSlideShowItem

import java.io.File

class ManualSlideshow : BaseMarkup {

    private var viewPager: ManualSlideshowViewPager? = null
    private var currentSlideTextView: TextView? = null
    private var totalSlideTextView: TextView? = null
    /**
     * Filled by createSlideshow; the adapter's page count and image paths come from it, and the
     * count is zero while it is null.
     */
    private var ovSlideShowItems: Array<OVSlideShowItem>? = null
    private var basePath: String? = null

    constructor(context: Context) : super(context) {
        View.inflate(getContext(), R.layout.manual_slideshow_layout, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(getContext(), R.layout.manual_slideshow_layout, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(getContext(), R.layout.manual_slideshow_layout, this)
    }

    @SuppressLint("SetTextI18n")
    fun createSlideshow(ovMarkup: OVMarkup, basePath: String) {
        this.ovMarkup = ovMarkup
        this.basePath = basePath
        viewPager = findViewById(R.id.manualSlideshowViewPager)
        currentSlideTextView = findViewById(R.id.currentSlideTextView)
        totalSlideTextView = findViewById(R.id.totalSlideTextView)
        val markupAsset = ovMarkup.asset
        // Without an asset the counter keeps its layout text and isCurrent later does nothing.
        if (markupAsset != null) {
            ovSlideShowItems = markupAsset.slideShowItems
            currentSlideTextView?.let {
                it.text = "1"
            }
            setBackgroundColor(markupAsset.slideShowColor)
            totalSlideTextView?.let {
                it.text = ovSlideShowItems!!.size.toString()
            }
        }
    }

    override fun dispose() {
        viewPager?.adapter = null
        viewPager?.setOnShowGalleryListener(null)
        viewPager?.clearOnPageChangeListeners()
    }

    /**
     * ViewPager positions start at 0 while the label starts at 1, so position 0 shows "1".
     */
    private fun setupForCurrentIndex(position: Int) {
        val slideNumber = (position + 1).toString()
        currentSlideTextView?.let {
            it.text = slideNumber
        }
    }

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            setupForCurrentIndex(position)
        }

    }

    private inner class ScreenSlidePagerAdapter : PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(context)
            // Each slide's file is resolved against the basePath stored by createSlideshow; Glide
            // loads it asynchronously into the new ImageView.
            val assetPath = ovSlideShowItems?.get(position)?.ovAsset?.value
            val imagePath = File(basePath, assetPath)
            Glide.with(container.context).load(imagePath).into(imageView)
            container.addView(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return ovSlideShowItems?.size ?: 0
        }

        /**
         * instantiateItem returns the ImageView itself as the page key, so identity comparison is
         * enough.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }
    }

    override fun isCurrent(isMarkupVisible: Boolean) {
        val markup = ovMarkup
        // Asset, pager and items must all be non-null, otherwise no adapter or listeners are
        // attached.
        markup.asset?.let { ova ->
            viewPager?.let { vp ->
                ovSlideShowItems?.let { items ->
                    Dlog.d("ManualSS", "onVisible()")
                    // A new listener is added on each call; dispose clears them, which keeps them
                    // from piling up across current and not-current cycles.
                    vp.addOnPageChangeListener(PageChangeListener())
                    vp.setOnShowGalleryListener(object : ShowGalleryListener {
                        override fun onShowGallery() {
                            markup.asset?.let {
                                if (it.isSlideShowFullScreen) {
                                    val intent = Intent("MARKUP_SLIDESHOW_SELECTED")
                                    intent.putExtra("ovMarkup", ovMarkup)
                                    // The remainder keeps the index within the item list, e.g.
                                    // item 3 of 5 items gives 3.
                                    intent.putExtra("slideIndex", vp.currentItem % items.size)
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                                }
                            }
                        }
                    })
                    vp.adapter = ScreenSlidePagerAdapter()
                    // The label is set directly rather than relying on a page-change callback for
                    // the first slide.
                    vp.currentItem = 0
                    setupForCurrentIndex(0)
                    // Sent every time the slideshow becomes current, with info mapping
                    // "Slide_Show" to the asset name.
                    val intent = Intent("MARKUP_EVENT")
                    val infoHash = HashMap<String, String?>()
                    infoHash["Slide_Show"] = ova.name
                    intent.putExtra("ovMarkup", markup)
                    intent.putExtra("eventType", AnalyticsManager.SlideShowEvent)
                    intent.putExtra("info", infoHash)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
            }
        }
    }

    override fun isNotCurrent() {
        dispose()
    }
}
