/*
 * Shows one row per entry in PublicationDownloadManager.publicationDownloaders, with name, issue
 * tag, cover, progress and a pause/resume button. The adapter reads that shared list by index at
 * every bind and keeps no copy, so setup's notifyDataSetChanged is what makes the rows catch up
 * with the manager. The broadcast receivers and downloadListChanged all end up calling setup on
 * the main thread. Calls must come in lifecycle order: onAttach sets the click listener before any
 * row can be tapped, and onViewCreated attaches the adapter before onResume runs setup, which
 * needs a live view.
 */
package com.example.breton.publicationxmlparser.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.util.Util

/**
 * Lists the downloaders held by PublicationDownloadManager and refreshes them only while resumed,
 * through the PUBLICATION_UPDATED broadcast, which a new downloader also sends as it starts. The
 * list's single change-listener slot stays with MainActivity, whose downloads menu item follows it.
 */
class DownloadsFragment : Fragment(), DownloadListChangeListener {

    companion object {
        fun newInstance(): DownloadsFragment {
            return DownloadsFragment()
        }
    }

    /**
     * Set in onAttach and read only when a row is clicked, so a click before attach would throw
     * the lateinit error.
     */
    private lateinit var listener: OnPublicationSelectedListener

    inner class PublicationUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // setup touches views, so the refresh is posted to the main looper instead of running
            // directly in onReceive.
            Handler(Looper.getMainLooper()).post {
                setup()
            }
        }
    }
    inner class DownloadersUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Handler(Looper.getMainLooper()).post {
                setup()
            }
        }
    }

    inner class DownloadAdapter : RecyclerView.Adapter<DownloadsViewHolder>() {
        /**
         * Count and rows come live from the manager's list, so any change to that list needs a
         * later notifyDataSetChanged for the rows to match it.
         */
        override fun getItemCount(): Int = PublicationDownloadManager.publicationDownloaders.size
        override fun onBindViewHolder(holder: DownloadsViewHolder?, position: Int) {
            holder?.bind(PublicationDownloadManager.publicationDownloaders[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): DownloadsViewHolder {
            // attachToRoot is false because the RecyclerView adds the row to the parent itself.
            val downloadView = LayoutInflater.from(context).inflate(R.layout.download_layout, parent, false)
            return DownloadsViewHolder(downloadView)
        }
    }

    inner class DownloadsViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        private val storeItemPubNameView: TextView? = itemView?.findViewById(R.id.storeItemPubNameView)
        private val storeItemPubIssueTagView: TextView? = itemView?.findViewById(R.id.storeItemPubIssueTagView)
        private val storeItemProgress: ProgressBar? = itemView?.findViewById(R.id.storeItemProgress)
        private val percentageCompleteTextView: TextView? = itemView?.findViewById(R.id.percentageCompleteTextView)
        private val storeItemImageView: ImageView? = itemView?.findViewById(R.id.storeItemImageView)
        private val startStopDownloadButton: ImageButton? = itemView?.findViewById(R.id.startStopDownloadButton)

        fun bind(publicationDownloader: PublicationDownloader?) {
            // A null downloader returns early and leaves a recycled row showing whatever it was
            // last bound to.
            publicationDownloader ?: return
            itemView.setOnClickListener {
                // Taps on a row that is not ready to view are ignored.
                if (publicationDownloader.entity.isReadyToView)
                listener.onPublicationSelected(publicationDownloader.entity)
            }
            storeItemPubNameView?.text = publicationDownloader.entity.name
            storeItemPubIssueTagView?.text = publicationDownloader.entity.issueTag
            storeItemProgress?.progress = publicationDownloader.entity.percentDownloaded
            storeItemImageView?.let {
                Util.loadPublicationBookshelfImage(it, publicationDownloader.entity)
                if (publicationDownloader.entity.isReadyToView)
                    // Ready rows are drawn fully opaque at 255; unfinished ones are drawn at 127,
                    // about half opacity.
                    it.imageAlpha = 255
                else
                    it.imageAlpha = 127
            }
            // For example, percentDownloaded 42 is shown as "42%".
            percentageCompleteTextView?.text = "${publicationDownloader.entity.percentDownloaded}%"
            // A paused download shows the play icon and a running one shows stop. After a tap the
            // icon changes only at the next bind, which comes from setup.
            startStopDownloadButton?.setImageResource(if (publicationDownloader.paused) R.drawable.ic_play_arrow_black_24dp else R.drawable.ic_stop_black_24dp)
            startStopDownloadButton?.setOnClickListener {
                if (!publicationDownloader.paused)
                    PublicationDownloadManager.pauseDownloadFor(publicationDownloader)
                else
                    PublicationDownloadManager.resumeDownloadFor(publicationDownloader)
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // The host activity must implement the callback; a failed cast is rethrown with a
            // message naming the context.
            listener = context as OnPublicationSelectedListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement PageFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_downloads, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the fragment's own view, which is the view just returned by onCreateView.
        val downloadsRecyclerView = this.view!!.findViewById<RecyclerView>(R.id.downloadsRecyclerView)
        downloadsRecyclerView?.adapter = DownloadAdapter()
        downloadsRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause means broadcasts sent while paused are
        // lost. The setup call right after registering catches up on anything missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(publicationUpdateReceiver,
                IntentFilter("PUBLICATION_UPDATED"))
        setup()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(publicationUpdateReceiver)
    }

    private val publicationUpdateReceiver: BroadcastReceiver = PublicationUpdateReceiver()

    fun setup() {
        // view!! throws if setup runs after the view is destroyed. The receivers are registered
        // only while the fragment is resumed.
        val downloadsRecyclerView = view!!.findViewById<RecyclerView>(R.id.downloadsRecyclerView)
        downloadsRecyclerView?.adapter?.notifyDataSetChanged()
        val noDownloadsTextView = view!!.findViewById<TextView>(R.id.noDownloadsTextView)
        // The empty-state text shows only when there are no downloaders: size 0 gives VISIBLE, and
        // size 3 gives GONE.
        noDownloadsTextView?.visibility = if (PublicationDownloadManager.publicationDownloaders.size == 0)
            View.VISIBLE else View.GONE
    }

    override fun downloadListChanged() {
        // If the fragment is detached, activity is null and the refresh is skipped.
        activity?.runOnUiThread {
            setup()
        }
    }

}
