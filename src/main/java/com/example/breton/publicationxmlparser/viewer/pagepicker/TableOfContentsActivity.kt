/*
 * Shows a publication's table of contents as a vertical list of sections, each row holding a
 * horizontal list of entries, and reports the user's choice back to the calling activity. All data
 * is read from PublicationViewerModel.publication on each bind rather than copied in. The outer
 * adapter gives every section row its own inner adapter once, then on each bind hands it the
 * section index and entry list and asks it to redraw. Tapping a section title or an entry image
 * finishes with RESULT_OK and a "goto" extra of the form section name, colon, page number. Leaving
 * through back or the close icon finishes with RESULT_CANCELED.
 */
package com.example.breton.publicationxmlparser.viewer.pagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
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
import com.example.breton.publicationxmlparser.BaseActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.viewer.PublicationViewerModel
import com.example.breton.publicationxmlparser.viewer.models.tableOfContents.TableOfContentsEntry

import kotlinx.android.synthetic.main.activity_table_of_contents.*

import java.io.File

class TableOfContentsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_table_of_contents)

        setupToolbar()

        toc_recycler_view.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        toc_recycler_view.adapter = TOCRecyclerViewAdapter()
    }

    private fun setupToolbar() {
        tableOfContentsToolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(tableOfContentsToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.table_of_contents)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_close_white)
    }

    /**
     * Cancels the same way as back; false is returned after the activity has already been asked to
     * finish.
     */
    override fun onSupportNavigateUp(): Boolean {
        val intent = Intent()
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
        return false
    }

    override fun onBackPressed() {
        val intent = Intent()
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    inner class TOCRecyclerViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
        val sectionTitleTextView: TextView = v.findViewById(R.id.sectionTitleTextView)
        val sectionRecyclerView: RecyclerView = v.findViewById(R.id.sectionRecyclerView)
    }

    inner class SectionRecyclerViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
        val entryTitle: TextView = v.findViewById(R.id.entryTitle)
        val entryImage: ImageView = v.findViewById(R.id.entryImage)
    }

    inner class TOCRecyclerViewAdapter : RecyclerView.Adapter<TOCRecyclerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): TOCRecyclerViewHolder {
            val v = LayoutInflater.from(parent?.context).inflate(R.layout.layout_toc_section_item, parent, false)
            val holder = TOCRecyclerViewHolder(v)
            // The inner list and its adapter are created only here, so recycled rows keep them and
            // onBindViewHolder must overwrite the adapter's state on every bind.
            holder.sectionRecyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
            holder.sectionRecyclerView.adapter = SectionRecyclerViewAdapter()
            return holder
        }

        /**
         * A missing publication or missing sections gives zero rows, not a crash.
         */
        override fun getItemCount(): Int = PublicationViewerModel.publication?.sections?.size ?: 0

        override fun onBindViewHolder(holder: TOCRecyclerViewHolder?, position: Int) {
            if (holder != null) {
                val sectionList = PublicationViewerModel.publication?.sections ?: emptyList()
                // Rechecks the index against the model as it is now, in case the section list
                // shrank since getItemCount was read.
                if (position < 0 || position >= sectionList.size) return

                val section = sectionList[position]
                holder.sectionTitleTextView.text = section.name
                holder.sectionTitleTextView.setOnClickListener {
                    val intent = Intent()
                    // A section title always opens that section's first page, e.g. section "Intro"
                    // sends "Intro:1".
                    intent.putExtra("goto", section.name + ":1")
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }

                // The cast holds because onCreateViewHolder installs a SectionRecyclerViewAdapter
                // on every row.
                val adapter = holder.sectionRecyclerView.adapter as SectionRecyclerViewAdapter
                adapter.sectionPosition = position
                adapter.entryList = section.tableOfContents?.entryList ?: emptyList()
                // Needed because a recycled row may still be showing the entries of the section it
                // held before.
                adapter.notifyDataSetChanged()
            }
        }
    }

    inner class SectionRecyclerViewAdapter : RecyclerView.Adapter<SectionRecyclerViewHolder>() {
        /**
         * Both fields are set by TOCRecyclerViewAdapter before each redraw; sectionPosition is
         * used to look up the section's pages in the model.
         */
        var sectionPosition: Int = 0
        var entryList: List<TableOfContentsEntry> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): SectionRecyclerViewHolder {
            val v = LayoutInflater.from(parent?.context).inflate(R.layout.layout_toc_entry_item, parent, false)
            return SectionRecyclerViewHolder(v)
        }

        override fun getItemCount(): Int = entryList.size

        override fun onBindViewHolder(holder: SectionRecyclerViewHolder?, position: Int) {
            if (holder != null) {
                val publication = PublicationViewerModel.publication ?: return
                // Skips binding if the section index no longer fits the model's current sections.
                if (sectionPosition < 0 || sectionPosition >= (PublicationViewerModel.publication?.sections ?: emptyList()).size) return

                val section = publication.sections[sectionPosition]
                if (position < 0 || position >= entryList.size) return
                val tocEntry = entryList[position]
                // pageInSection counts from 1, so an entry with pageInSection 3 reads
                // section.pages[2]; entries pointing outside the section are left unbound.
                val pageIndex = tocEntry.pageInSection - 1
                if (pageIndex < 0 || pageIndex >= section.pages.size) return
                val page = section.pages[pageIndex]

                // Both branches set visibility because the holder may be reused from an entry with
                // the other setting.
                if (tocEntry.isShowingTitle) {
                    holder.entryTitle.visibility = View.VISIBLE
                    holder.entryTitle.text = tocEntry.title
                } else {
                    holder.entryTitle.visibility = View.GONE
                }

                if (tocEntry.isShowingThumbnail) {
                    loadThumbnail(page.thumbnailFile, holder.entryImage)
                } else {
                    // Entries without a thumbnail get a transparent background and no image instead
                    // of a Glide load; clearing also stops the load of the entry shown before.
                    Glide.with(holder.entryImage.context.applicationContext).clear(holder.entryImage)
                    holder.entryImage.setBackgroundColor(Color.TRANSPARENT)
                }

                holder.entryImage.setOnClickListener {
                    val intent = Intent()
                    // An entry with pageInSection 3 in section "Intro" sends "Intro:3".
                    intent.putExtra("goto", section.name + ":" + tocEntry.pageInSection)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }

        /**
         * Loads the file through Glide using the application context, so the request is not bound
         * to this activity's lifecycle.
         */
        fun loadThumbnail(f: File, imageView: ImageView) {
            try {
                Glide.with(imageView.context.applicationContext).load(f).listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        // Retry loading the thumbnail while it is not downloaded yet; one that
                        // cannot be decoded is not retried
                        if (!f.exists()) loadThumbnail(f, imageView)
                        // Returning true tells Glide the failure is handled, so it does not apply
                        // its own error image to the view.
                        return true
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // Returning false lets Glide place the loaded image into the view as
                        // usual.
                        return false
                    }
                }).into(imageView)
            } catch (e: Exception) {
                // An exception while starting the request is only printed; the image view keeps
                // whatever it showed.
                e.printStackTrace()
            }
        }
    }
}
