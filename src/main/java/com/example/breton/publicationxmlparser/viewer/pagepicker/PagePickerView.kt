/*
 * Shows one section's pages as a horizontal strip of thumbnails, aligned so that neighbouring
 * pages pair into spreads. Assigning section installs the inner adapter and chooses which position
 * parity counts as a left-hand page. Each bind then aligns the thumbnail, label and media icon by
 * that parity, sizes the image from its file, and colours the label by whether the page matches
 * the current goto string. A tap reports "section:page" to the listener and rebinds every item.
 */
package com.example.breton.publicationxmlparser.viewer.pagepicker

import android.content.res.Configuration
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.viewer.PublicationViewerModel
import com.example.breton.publicationxmlparser.viewer.ViewerPrefs
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection

import android.content.Context

class PagePickerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val visiblityIcon = ContextCompat.getDrawable(context, R.drawable.icon_visibility)
    /**
     * Positions whose remainder mod 2 equals this value are drawn as left-hand pages. With the
     * default 1, position 0 stands alone as a right-hand page, and pages then pair as 1 and 2, 3
     * and 4; with 0 they pair as 0 and 1, 2 and 3.
     */
    var modCompareValue = 1

    init {
        val llManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        layoutManager = llManager
        isNestedScrollingEnabled = false
    }

    var section: OVSection? = null
        set(value) {
            value?.let {
                adapter = PagePickerViewAdapter(it)

                // Any first side other than "RIGHT", or a last page shown in the first spread,
                // makes position 0 a left-hand page; a null flag counts as false.
                if (it.firstPageSide != "RIGHT" || it.showLastPageInFirstSpread == true)
                    modCompareValue = 0
            }
        }
    var pagePickerViewListener: PagePickerViewListener? = null

    /**
     * Takes the number after the colon of the current goto, such as 3 in "name:3", and scrolls to
     * position 2, so page numbers are treated as one-based positions. A goto without exactly one
     * colon, or with a non-numeric page, does nothing.
     */
    fun scrollToCurrentPosition() {
        val goto = PublicationViewerModel.currentGoto.split(":")
        if (goto.size == 2) {
            val page = goto[1].toIntOrNull()
            page?.let {
                findViewById<PagePickerView>(R.id.pagePickerView)?.scrollToPosition(it - 1)
            }
        }
    }

    /**
     * Being inner, the adapter reads the view's modCompareValue, icon and listener at bind and
     * click time.
     */
    inner class PagePickerViewAdapter(val ovSection: OVSection) : RecyclerView.Adapter<PickerViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): PickerViewHolder {
            val context = parent?.context
            val v = LayoutInflater.from(context)
                    .inflate(R.layout.page_thumbnail_layout, parent, false)

            val holder = PickerViewHolder(v)
            holder.itemView.setOnClickListener {
                // The position is looked up at click time, so it reflects the item's current place
                // rather than the one it had when created; an item awaiting relayout has none.
                getChildAdapterPosition(it).takeIf { pos -> pos != RecyclerView.NO_POSITION }?.let { pos ->
                    val page = ovSection.pages[pos]
                    pagePickerViewListener?.onPagePicked("${ovSection.name}:${page.pageInSection}")
                    // Rebinding every item recomputes each label colour against the current goto.
                    notifyDataSetChanged()
                }

            }

            // This call resolves to the enclosing strip, not to the item view.
            setBackgroundColor(Color.TRANSPARENT)
            return holder
        }

        override fun onBindViewHolder(holder: PickerViewHolder?, position: Int) {
            holder?.let {
                val page = ovSection.pages[position]
                val drawable = if (page.hasMediaMarkups) visiblityIcon else null
                val textColor: Int
                // A left-hand page pushes its image toward the spine at its right edge, aligns its
                // label right and puts the media icon before the text. The else branch mirrors
                // this for right-hand pages.
                if (position % 2 == modCompareValue) {
                    it.pageImage.scaleType = ImageView.ScaleType.FIT_END
                    it.pageImage.setPadding(16, 0, 0, 0)

                    val params = it.pageNumber.layoutParams as LinearLayout.LayoutParams
                    params.gravity = Gravity.RIGHT
                    it.pageNumber.layoutParams = params

                    it.pageNumber.setPadding(32, 0, 0, 16)
                    it.pageNumber.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                } else {
                    it.pageImage.scaleType = ImageView.ScaleType.FIT_START
                    it.pageImage.setPadding(0, 0, 16, 0)

                    val params = it.pageNumber.layoutParams as LinearLayout.LayoutParams
                    params.gravity = Gravity.LEFT
                    it.pageNumber.layoutParams = params

                    it.pageNumber.setPadding(0, 0, 32, 16)
                    it.pageNumber.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                }

                // The primary colour marks the current page, or in landscape spreads both pages of
                // its spread.
                textColor = if (isCurrentSectionPage(page)) R.color.colorPrimary else R.color.darkTextColor
                it.pageNumber.setTextColor(ContextCompat.getColor(context, textColor))

                val displayMetrics = DisplayMetrics()
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                // Thumbnails are 20% of the display height, so a 1920-pixel display gives 384.
                val scaledHeight = (displayMetrics.heightPixels * 0.2f).toInt()

                val bitmapSize = page.thumbnailFile.absolutePath.let { path ->
                    Util.getSizeOfBitmap(path)
                }

                // The width follows the file's aspect ratio plus 20: a 600 by 800 thumbnail at
                // height 384 gets 288 + 20 = 308. When no size comes back, a 0.8 ratio and the
                // placeholder image are used.
                bitmapSize?.let { size ->
                    val ratio = size.x.toFloat() / size.y
                    holder.pageImage.layoutParams = LinearLayout.LayoutParams((scaledHeight * ratio).toInt() + 20, scaledHeight)

                    Glide.with(it.pageImage.context)
                            .load(page.thumbnailFile)
                            .into(it.pageImage)
                }
                        ?:
                        run {
                            holder.pageImage.layoutParams = LinearLayout.LayoutParams((scaledHeight * 0.8f).toInt() + 20, scaledHeight)

                            Glide.with(it.pageImage.context)
                                    .load(R.drawable.cover_placeholder)
                                    .into(it.pageImage)
                        }

                var pageNumber = page.displayName
                // A null or empty display name falls back to the page number within the section.
                pageNumber = if (pageNumber.isNullOrEmpty()) "${page.pageInSection}" else pageNumber
                it.pageNumber.text = pageNumber

                // Only the first and last items get a 100-pixel outer spacer. Every other item
                // sets both spacers to zero, which also resets a recycled holder.
                val startMarginWidth = if (position == 0) 100 else 0
                it.leftThumbSpacer.layoutParams = LinearLayout.LayoutParams(startMarginWidth, LinearLayout.LayoutParams.MATCH_PARENT)
                val endMarginWidth = if (position == itemCount - 1) 100 else 0
                it.rightThumbSpacer.layoutParams = LinearLayout.LayoutParams(endMarginWidth, LinearLayout.LayoutParams.MATCH_PARENT)
            }

        }

        override fun getItemCount(): Int {
            return ovSection.pages.size
        }

        /**
         * In portrait, or in landscape with fit-width on, only the exact page matches. Otherwise
         * the first spread of the current section that contains ovPage decides, so both of its
         * pages are highlighted together. A page in no spread, or an unparsable goto, is not
         * current.
         */
        private fun isCurrentSectionPage(ovPage: OVPage): Boolean {
            val goto = PublicationViewerModel.currentGoto.split(":")
            if (goto.size == 2) {
                val page = goto[1].toIntOrNull()
                page?.let { pageInSection ->
                    var horizontal = false
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) horizontal = true

                    if (!horizontal || ViewerPrefs.isFitWidthEnabled) {
                        return ovPage.pageInSection == pageInSection
                    } else {
                        // in landscape spreads, a page counts as current when its spread holds the current page
                        PublicationViewerModel.currentSection?.pageSpreads?.forEach {
                            if (it.left == ovPage || it.right == ovPage) {
                                return (it.left?.pageInSection == pageInSection || it.right?.pageInSection == pageInSection)
                            }
                        }
                    }
                }
            }

            return false
        }
    }

    class PickerViewHolder(val v: View) : ViewHolder(v) {
        val pageImage: ImageView = v.findViewById(R.id.pageImage)
        val pageNumber: TextView = v.findViewById(R.id.pageNumber)
        val leftThumbSpacer: View = v.findViewById(R.id.leftThumbSpacer)
        val rightThumbSpacer: View = v.findViewById(R.id.rightThumbSpacer)
    }
}
