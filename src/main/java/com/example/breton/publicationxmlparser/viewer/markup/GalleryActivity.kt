/*
 * Shows a full-screen image slideshow for a parcelled asset passed in the launching intent,
 * loading each slide's image file from a publication directory with Glide. onCreate wires the
 * pager's page listener and tap detector, then createSlideshow keeps only slides that have an
 * asset, attaches the pager, circle indicator and horizontal thumbnail strip, and fills the
 * caption for the starting slide. Page selections and thumbnail clicks both end in setupForIndex,
 * which fills or hides the caption group. A single tap flips chromeIsVisible through toggleChrome,
 * and captionIsAvailable tells it whether the bottom toolbar may come back.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.publicationxmlparser.viewer.models.markup.OVSlideShowItem

import java.io.File

import me.relex.circleindicator.CircleIndicator

class GalleryActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {

    /**
     * Filled once in createSlideshow; both adapters and setupForIndex index into this filtered
     * array, so a position here is not a position in the asset's own list.
     */
    private var ovSlideShowItems: Array<OVSlideShowItem> = arrayOf()

    /**
     * Flipped by each single tap in toggleChrome; setupForIndex shows the caption group only while
     * this is true.
     */
    private var chromeIsVisible = true
    private var captionIsAvailable = false

    /**
     * Lazy, so the detector is built on the first touch, when the activity already serves as its
     * context.
     */
    private val tapGestureDetector: GestureDetector by lazy {
        GestureDetector(this, TapGestureListener())
    }

    private val mAdapter: ScreenSlidePagerAdapter by lazy {
        ScreenSlidePagerAdapter()
    }
    /**
     * Read from the "ovAsset" extra; createSlideshow and the pager adapter use it without a null
     * check, so the activity has to be started with this extra.
     */
    private val ovAsset by lazy {
        intent.getParcelableExtra<OVAsset>("ovAsset")
    }

    /**
     * Directory against which each slide's file name is resolved, for both the pages and the
     * thumbnails.
     */
    private val basePath by lazy {
        intent.getStringExtra("pubDirPath")
    }

    /**
     * Defaults to 0 and is used both as the pager's starting item and as a direct index into the
     * filtered array, so it has to be below the number of kept slides.
     */
    private val initialIndex by lazy {
        intent.getIntExtra("slideIndex", 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        setSupportActionBar(findViewById(R.id.galleryTopToolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // set close icon white on back arrow
        val upArrow = ContextCompat.getDrawable(this, R.drawable.icon_close_white)
        // Tints the close icon white before it replaces the default up arrow.
        DrawableCompat.setTint(upArrow, Color.WHITE)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        //attach listener for page changes
        findViewById<ViewPager>(R.id.galleryViewPager)!!.addOnPageChangeListener(this)
        // Returning false lets the pager still handle every event, so swipes keep working; the
        // detector only watches for taps.
        findViewById<ViewPager>(R.id.galleryViewPager)!!.setOnTouchListener { _, event ->
            tapGestureDetector.onTouchEvent(event)
            false
        }

        // Runs after setContentView, because it looks up the pager, indicator, thumbnail strip and
        // caption views.
        createSlideshow()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_gallery, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Tints every menu icon white on each preparation; this relies on each item having an icon.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            (0 until it.size()).forEach { i ->
                val item = it.getItem(i)
                DrawableCompat.setTint(item.icon, Color.WHITE)
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up closes the gallery and the thumbnails item toggles the strip; both are handled here
        // and return false, and other ids go to the superclass.
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                false
            }
            R.id.galleryMenuItemShowThumbs -> {
                toggleThumbnails()
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Swaps the thumbnail strip and the bottom toolbar, so after each call exactly one of them is
     * visible.
     */
    private fun toggleThumbnails() {
        if (findViewById<RecyclerView>(R.id.galleryThumbnails)?.visibility == View.VISIBLE) {
            findViewById<RecyclerView>(R.id.galleryThumbnails)?.visibility = View.GONE
            findViewById<Toolbar>(R.id.galleryBottomToolbar)?.visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.galleryThumbnails)?.visibility = View.VISIBLE
            findViewById<Toolbar>(R.id.galleryBottomToolbar)?.visibility = View.GONE
        }
    }

    private fun toggleChrome() {
        chromeIsVisible = !chromeIsVisible
        if (chromeIsVisible) {
            supportActionBar?.show()
            if (captionIsAvailable) {
                findViewById<Toolbar>(R.id.galleryBottomToolbar)?.visibility = View.VISIBLE
            }
        } else {
            // Hiding goes further than showing: the thumbnail strip is hidden too, but it is not
            // brought back when the chrome returns.
            findViewById<Toolbar>(R.id.galleryBottomToolbar)?.visibility = View.GONE
            supportActionBar?.hide()
            findViewById<RecyclerView>(R.id.galleryThumbnails)!!.visibility = View.GONE
        }
    }

    private fun createSlideshow() {
        // Slides with a null asset are dropped: 5 slides with 2 lacking assets give 3 pages,
        // indices 0 to 2.
        ovSlideShowItems = ovAsset.slideShowItems.filter { it.ovAsset != null }.toTypedArray()

        findViewById<ViewPager>(R.id.galleryViewPager)!!.adapter = mAdapter
        (findViewById<CircleIndicator>(R.id.indicator)!!).setViewPager(findViewById(R.id.galleryViewPager))
        // Set after the adapter is attached, so there are pages to move to.
        findViewById<ViewPager>(R.id.galleryViewPager)!!.currentItem = initialIndex

        findViewById<RecyclerView>(R.id.galleryThumbnails)!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.galleryThumbnails)!!.adapter = ThumbnailAdapter()
        findViewById<RecyclerView>(R.id.galleryThumbnails)!!.adapter.notifyDataSetChanged()

        // Called directly so the caption is filled for the starting slide even when the pager
        // emits no page-selected event, as when the start index is 0.
        setupForIndex(initialIndex)
    }

    private fun setupForIndex(idx: Int) {
        val item = ovSlideShowItems[idx]
        // The caption group is hidden only when all three fields are empty; one non-empty field is
        // enough to show it.
        if (item.captionTitle.isEmpty() && item.captionDescription.isEmpty() && item.captionCopyright.isEmpty()) {
            captionIsAvailable = false
            findViewById<LinearLayout>(R.id.captionGroup)!!.visibility = View.GONE
            return
        }

        captionIsAvailable = true

        findViewById<TextView>(R.id.captionTitle)!!.text = item.captionTitle
        findViewById<TextView>(R.id.captionDescription)!!.text = item.captionDescription
        findViewById<TextView>(R.id.captionCopyright)!!.text = item.captionCopyright

        // While the chrome is hidden, the texts are still updated but the group's visibility is
        // left as it was.
        if (chromeIsVisible) {
            findViewById<LinearLayout>(R.id.captionGroup)!!.visibility = View.VISIBLE
        }
    }

    /**
     * The ViewPager contents.
     */
    private inner class ScreenSlidePagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return ovSlideShowItems.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.gallery_slide, container, false)

            val galleryImageView = layout.findViewById<ImageView>(R.id.galleryImageView)
            val watermarkImageView = layout.findViewById<ImageView>(R.id.galleryWatermark)

            // getCount equals the array size, so the modulo leaves the position unchanged: with 3
            // slides, position 2 stays 2.
            val imgFile = ovSlideShowItems[position % ovSlideShowItems.size].ovAsset.value
            Glide.with(container.context).load(File(basePath, imgFile)).into(galleryImageView)

            // The watermark follows one flag on the whole asset, so every page shows it or none
            // does.
            watermarkImageView.visibility = if (ovAsset.isSlideShowIsPremium) View.VISIBLE else View.GONE

            container.addView(layout)

            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        /**
         * instantiateItem returns the inflated layout itself as the page key, so identity
         * comparison matches it.
         */
        override fun isViewFromObject(view: View, obj: Any) = view === obj
    }

    override fun onPageScrollStateChanged(state: Int) {
        // no-op
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // no-op
    }

    override fun onPageSelected(position: Int) {
        // Keeps the caption in step with swipes and with the thumbnail clicks that set the current
        // item.
        setupForIndex(position)
    }

    private inner class TapGestureListener : GestureDetector.OnGestureListener {
        override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
            // Each tap flips the chrome; returning false does not stop the pager from using the
            // touch.
            toggleChrome()
            return false
        }

        override fun onShowPress(motionEvent: MotionEvent) {
        }

        override fun onDown(motionEvent: MotionEvent): Boolean {
            return false
        }

        override fun onFling(
            motionEvent: MotionEvent,
            motionEvent1: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            return false
        }

        override fun onScroll(
            motionEvent: MotionEvent,
            motionEvent1: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            return false
        }

        override fun onLongPress(motionEvent: MotionEvent) {
        }
    }

    inner class ThumbnailAdapter : RecyclerView.Adapter<ThumbnailViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ThumbnailViewHolder? {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.gallery_slide_thumbnail_layout, parent, false)
            return ThumbnailViewHolder(view)
        }

        override fun getItemCount(): Int {
            return ovSlideShowItems.size
        }

        override fun onBindViewHolder(holder: ThumbnailViewHolder?, position: Int) {
            holder?.apply {
                // Resolves the same file as the matching page, so a thumbnail and its page show
                // the same image.
                val imgFile = File(basePath, ovSlideShowItems[position].ovAsset.value)
                Glide.with(itemView.context).load(imgFile).into(imageView!!)
                itemView.setOnClickListener {
                    // Moving the pager fires onPageSelected, which updates the caption for the
                    // chosen slide.
                    findViewById<ViewPager>(R.id.galleryViewPager)!!.currentItem = position
                }
            }
        }
    }

    class ThumbnailViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable because the holder accepts a nullable view; onBindViewHolder asserts it is
         * present before loading into it.
         */
        val imageView: ImageView? = itemView?.findViewById(R.id.galleryThumbnailImageView)
    }
}
