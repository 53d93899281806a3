/*
 * Builds a vertical list of the shared publication's sections, each shown as its first page's
 * thumbnail and the section name, with the current section's name in the primary colour. Every
 * count and bind reads PublicationViewerModel directly and keeps no copy, so the list reflects the
 * model at the time it rebinds. Tapping a thumbnail sends "sectionName:pageInSection" to
 * onSectionPickedListener and then rebinds all rows so the highlight is recomputed. Thumbnails
 * load through Glide, and a file that does not exist yet is checked again every three seconds
 * until it appears.
 */
package com.example.breton.publicationxmlparser.viewer.pagepicker

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.viewer.PublicationViewerModel
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage

import kotlinx.android.synthetic.main.layout_sn_section_picker.view.*

import java.io.File

class SNSectionPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr) {
    private var TAG = "SNSectionPickerView"
    /**
     * While this is null, taps still rebind the rows but report nothing.
     */
    var onSectionPickedListener: SNSectionPickerListener? = null

    init {
        // Inflating with this view as root attaches the layout's children to it, and the synthetic
        // recycler_view lookup below depends on that, so this must run first.
        View.inflate(context, R.layout.layout_sn_section_picker, this)
        recycler_view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recycler_view.adapter = RecyclerViewAdapter()
    }

    // Recycler view adapter:
    inner class RecyclerViewAdapter internal constructor() : RecyclerView.Adapter<RecyclerViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerViewHolder {
            // Passing false for attachToRoot leaves adding the row to RecyclerView itself.
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.layout_sn_section_picker_item, parent, false)
            return RecyclerViewHolder(view)
        }

        override fun getItemCount(): Int {
            // This is 0 when there is no publication or no sections, so the list is empty.
            return PublicationViewerModel.publication?.sections?.size ?: 0
        }

        override fun onBindViewHolder(viewHolder: RecyclerViewHolder?, position: Int) {
            val section = PublicationViewerModel.publication?.sections?.get(position)

            // The first page is only read when the holder is non-null, so a non-null
            // firstSectionPage also guarantees a holder, and the !! below depends on that.
            val firstSectionPage: OVPage? = viewHolder?.let { section?.pages?.get(0) }

            if (section != null && firstSectionPage != null) {
                // Sections are compared with equals, so only the row matching currentSection gets
                // colorPrimary, and every other row gets darkTextColor.
                val textColor = if (section == PublicationViewerModel.currentSection) R.color.colorPrimary else R.color.darkTextColor

                loadThumbnail(firstSectionPage.thumbnailFile.path, viewHolder!!.firstSectionPageImage)
                val sectionName = section.name
                viewHolder.firstSectionPageText.text = sectionName
                viewHolder.firstSectionPageText.setTextColor(ContextCompat.getColor(context, textColor))
                viewHolder.firstSectionPageImage.setOnClickListener {
                    // For example, a section named Sport whose first page has pageInSection 3
                    // sends "Sport:3".
                    val gotoString = sectionName + ":" + firstSectionPage.pageInSection
                    onSectionPickedListener?.onSNSectionPicked(gotoString)
                    // Every row is rebound after the listener has run, so each one recomputes its
                    // colour against currentSection as it stands then.
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * A null path does nothing. A missing file is checked again later, also when a load fails
         * because the file went missing; a file that cannot be decoded is not retried.
         */
        internal fun loadThumbnail(path: String?, imageView: ImageView) {
            // A new load on the view cancels the check still pending for the path it showed before.
            imageView.removeCallbacks(imageView.getTag(imageView.id) as? Runnable)
            if (path != null) {
                val thumb = File(path)

                if (!thumb.exists()) {
                    // The runnable is stored as a tag under the view's own id. That requires the
                    // view to have an application resource id, because setTag with an int key
                    // rejects other keys.
                    imageView.postDelayed(Runnable {
                        loadThumbnail(path, imageView)
                    }.also { imageView.setTag(imageView.id, it) }, 3000)
                    return
                }

                // The application context ties the request to the application's lifecycle rather
                // than to the hosting activity's.
                Glide.with(imageView.context.applicationContext)
                        .load(thumb)
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                // Returning false lets Glide put the loaded drawable into the view
                                // itself.
                                return false
                            }

                            // Returning true marks the failure as handled, so Glide applies no
                            // error drawable. Only a file gone missing is checked again.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                // The recursive call hits the exists check, so it schedules the
                                // three-second poll instead of loading again at once.
                                if (!thumb.exists()) loadThumbnail(path, imageView)
                                return true
                            }
                        }).into(imageView)
            }
        }
    }

    /**
     * Looks up the thumbnail and name views once per row, and as an inner class it keeps a
     * reference to the enclosing picker view.
     */
    inner class RecyclerViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
        val firstSectionPageImage: ImageView = v.findViewById(R.id.firstSectionPageImage)
        val firstSectionPageText: TextView = v.findViewById(R.id.firstSectionPageText)
    }
}
