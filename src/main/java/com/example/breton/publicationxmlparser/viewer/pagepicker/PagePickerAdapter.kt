package com.example.breton.publicationxmlparser.viewer.pagepicker

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPageSpread
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection

import java.io.File

/**
 * Each item is one spread, shown as two pages side by side.
 */
class PagePickerAdapter(private val section: OVSection) : RecyclerView.Adapter<PagePickerViewHolder>() {
    var onPagePickedListener: OnPagePickedListener? = null

    private val ovPageSpreads: List<OVPageSpread> = section.pageSpreads
    private lateinit var visiblityIcon: Drawable

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagePickerViewHolder {
        val v = LayoutInflater.from(parent.context.applicationContext).inflate(R.layout.page_picker_spread_layout, parent, false)
        visiblityIcon = ContextCompat.getDrawable(parent.context.applicationContext, R.drawable.icon_visibility)
        return PagePickerViewHolder(v)
    }

    override fun onBindViewHolder(holder: PagePickerViewHolder, position: Int) {
        val ovSpread = ovPageSpreads[position]
        val leftToRightReading = section.leftToRightReading
        // In right-to-left sections the right page is shown in the left slot, so page1 always
        // fills the left views.
        val page1 = if (leftToRightReading) ovSpread.left else ovSpread.right
        val page2 = if (leftToRightReading) ovSpread.right else ovSpread.left

        // A null page or null sourcePage empties this half, so a recycled holder keeps nothing of
        // the spread it showed before.
        page1?.let { page ->
            page.sourcePage?.also { sPage ->
                val drawable = if (page.hasMediaMarkups) visiblityIcon else null
                loadThumbnail(sPage.thumbnail.path, holder.leftImageView)

                holder.leftTextView.text = page.displayName
                // The media icon sits on the outer edge: start for the left page, end for the
                // right page.
                holder.leftTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

                holder.leftImageView.setOnClickListener {
                    onPagePickedListener?.onPagePicked("${section.name}:${page.pageInSection}")
                }
            }
        } ?: clearHalf(holder.leftImageView, holder.leftTextView)

        page2?.let { page ->
            page.sourcePage?.also { sPage ->
                val drawable = if (page.hasMediaMarkups) visiblityIcon else null
                loadThumbnail(sPage.thumbnail.path, holder.rightImageView)

                holder.rightTextView.text = page.displayName
                holder.rightTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)

                holder.rightImageView.setOnClickListener {
                    onPagePickedListener?.onPagePicked("${section.name}:${page.pageInSection}")
                }
            }
        } ?: clearHalf(holder.rightImageView, holder.rightTextView)
    }

    /** An empty half shows no thumbnail, label or media icon, and a tap on it picks nothing. */
    private fun clearHalf(imageView: ImageView, textView: TextView) {
        loadThumbnail(null, imageView)
        Glide.with(imageView.context.applicationContext).clear(imageView)
        imageView.setOnClickListener(null)
        textView.text = ""
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }

    override fun getItemCount() = ovPageSpreads.size

    private fun loadThumbnail(path: String?, imageView: ImageView) {
        // A new load on the view, or a null path, cancels the retry still pending for the page it
        // showed before.
        imageView.removeCallbacks(imageView.getTag(imageView.id) as? Runnable)
        if (path == null) return
        val file = File(path)
        if (!file.exists()) { //file might not be downloaded yet, check again after 3s
            // The retry is posted on the view itself, so it runs on the main thread and keeps
            // polling every 3 s until the file exists.
            imageView.postDelayed(Runnable {
                loadThumbnail(path, imageView)
            }.also { imageView.setTag(imageView.id, it) }, 3000L)
        } else {
            // Using applicationContext ties the request to the app lifecycle rather than the
            // hosting activity.
            Glide.with(imageView.context.applicationContext)
                    .load(file)
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // Returning false lets Glide put the drawable into the view itself.
                            return false
                        }

                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            // A file gone missing restarts the file check; one that cannot be
                            // decoded is not retried. Returning true marks the failure as handled,
                            // so Glide applies no error drawable to the target.
                            if (!file.exists()) loadThumbnail(path, imageView)
                            return true
                        }
                    })
                    .into(imageView)
        }
    }

}
