/*
 * Shows a storefront as a RecyclerView whose first row is a showcase, whose second row is a picker
 * or an empty placeholder, and whose remaining rows are the publications and containers of the
 * selected container. On resume it registers two local broadcast receivers, reloads data through
 * StorefrontUpdateTask on the thread pool, and starts a thread for auto-download and publist sync.
 * On pause it unregisters the receivers. StorefrontUpdateTask reads the database in the background
 * and swaps the shared lists and currentContainer on the UI thread. Picker and date picker
 * selections reach onEntitiesUpdated, which replaces only the displayed list; the adapter reads
 * all of this shared state on each bind.
 */
package com.example.breton.publicationxmlparser.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.autodownload.AutoDownloader
import com.example.breton.publicationxmlparser.printvalidation.ExternalSubscriptionValidator
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper
import com.example.breton.publicationxmlparser.store.viewholders.ContainerViewHolder
import com.example.breton.publicationxmlparser.store.viewholders.PickerHolder
import com.example.breton.publicationxmlparser.store.viewholders.PubViewHolder
import com.example.breton.publicationxmlparser.store.viewholders.ShowcaseHolder
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util

class StorefrontFragment : Fragment(),
        OnFilteredEntitiesUpdatedListener {

    /**
     * Screen width in pixels divided by the column width dimension, with the fraction dropped;
     * 1080 px over 300 px gives 3.6, so 3. It is lazy, so it is computed once and needs the
     * fragment to have a context the first time it is read.
     */
    private val columns by lazy {
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay.getMetrics(displayMetrics)

        (displayMetrics.widthPixels / resources.getDimension(R.dimen.storefront_column_width)).toInt()
    }

    /**
     * Looked up from the view on every access, and view!! throws when the fragment has no view.
     */
    private val storefrontRecyclerView: RecyclerView?
        get() = view!!.findViewById(R.id.storefrontRecyclerView)

    private val storefrontAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
        get() = storefrontRecyclerView?.adapter

    /**
     * Builds a new layout manager on each read: phones get a vertical list, other devices get a
     * grid sized by columns, with ColumnSizer deciding row widths.
     */
    private val layoutManager: RecyclerView.LayoutManager
        get() = if (resources.getBoolean(R.bool.is_phone)) LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        else GridLayoutManager(context, columns).apply { spanSizeLookup = ColumnSizer() }

    /**
     * Container whose children fill the rows from position 2. It is saved and restored through
     * instance state, and the picker row needs it to be non-null before it binds.
     */
    internal var currentContainer: MiradoEntity? = null
    /**
     * Backs adapter positions 2 and up, so index = position - 2.
     */
    internal var displayedMiradoEntities = arrayListOf<MiradoEntity>()
    private var showcaseMiradoEntities = arrayListOf<MiradoEntity>()
    /**
     * A non-empty list makes row 1 a picker; an empty list makes it an empty placeholder.
     */
    internal var pickerMiradoEntities = arrayListOf<MiradoEntity>()

    private val publicationUpdatedReceiver = PublicationUpdatedReceiver()
    private val publistUpdatedReceiver = PublistUpdatedReceiver()

    // LIFECYCLE METHODS
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A saved container takes precedence; without saved state the value already held by this
        // instance is kept.
        currentContainer = savedInstanceState?.getParcelable("CURRENT_CONTAINER_KEY") ?: currentContainer
        return inflater!!.inflate(R.layout.fragment_storefront, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout manager is set before the adapter so the grid's span lookup is in place when
        // the first rows are laid out.
        storefrontRecyclerView?.layoutManager = layoutManager
        storefrontRecyclerView?.adapter = StorefrontAdapter()

        // Loading indicator stays visible while only the showcase and picker rows exist
        this.view!!.findViewById<ProgressBar?>(R.id.storefrontLoadingIndicator)?.visibility =
                if (storefrontRecyclerView != null && storefrontAdapter != null && storefrontAdapter!!.itemCount == 2) View.VISIBLE
                else View.GONE
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The key has to match the one read back in onCreateView.
        outState!!.putParcelable("CURRENT_CONTAINER_KEY", currentContainer)
    }

    override fun onResume() {
        // Receivers are registered here and unregistered in onPause, so broadcasts are only
        // handled while the fragment is resumed.
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(publicationUpdatedReceiver, IntentFilter("PUBLICATION_UPDATED"))
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(publistUpdatedReceiver, IntentFilter("PUBLIST_UPDATED"))

        // Queries with the current currentContainer, so a restored picker selection is reselected
        // from fresh database rows.
        updateStorefront()
        ExternalSubscriptionValidator.esmRevalidate()

        // Runs auto-download checking and then the publist sync in order on a plain thread that is
        // not tied to the fragment lifecycle.
        Thread {
            AutoDownloader.check()
            PubstoreRepository.syncPublist()
        }.start()

        super.onResume()
    }

    override fun onPause() {
        // Sent while both receivers are still registered, before they are removed.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("STOREFRONT_PAUSED"))

        LocalBroadcastManager.getInstance(context).unregisterReceiver(publicationUpdatedReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(publistUpdatedReceiver)

        super.onPause()
    }

    // FILTERED LISTENER IMPLEMENTATION
    override fun onEntitiesUpdated(entities: ArrayList<MiradoEntity>,
                                   container: MiradoEntity?) = Thread {
        // The check and the reassignment only happen on a picker storefront; otherwise
        // currentContainer is left as is. currentContainer!! throws if the picker has items but no
        // container has been selected yet.
        if (pickerMiradoEntities.size > 0) {
            // Same picker item already displayed: nothing to refresh
            if (currentContainer!!.id == container?.id && displayedMiradoEntities.size > 0) return@Thread
            currentContainer = container
        }

        // apply returns the same list, so checkingList is entities itself with its downloaded
        // status updated in place on this background thread.
        val checkingList = entities.apply { Util.checkDownloadedStatus(context, this) }

        // The list swap and the notify happen on the UI thread so the adapter never sees the list
        // change between its own calls; activity!! throws once the fragment is detached.
        activity!!.runOnUiThread {
            displayedMiradoEntities = checkingList

            view!!.findViewById<ProgressBar?>(R.id.storefrontLoadingIndicator)?.visibility = View.GONE
            storefrontAdapter?.notifyDataSetChanged()
        }
    }.start()

    // INNER CLASSES
    // Receivers
    private inner class PublicationUpdatedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the first displayed entity with the same id gets the two download fields
            // copied, in place. The adapter is notified even when no entity matches.
            val updatedEntity = intent.getParcelableExtra<MiradoEntity>("miradoEntity")
            for (entity: MiradoEntity in displayedMiradoEntities) {
                if (entity.id == updatedEntity.id) {
                    entity.isReadyToView = updatedEntity.isReadyToView
                    entity.percentDownloaded = updatedEntity.percentDownloaded
                    break
                }
            }
            storefrontAdapter?.notifyDataSetChanged()
        }
    }
    private inner class PublistUpdatedReceiver : BroadcastReceiver() {
        /**
         * A publist change reruns the full database query for the current container.
         */
        override fun onReceive(context: Context, intent: Intent) = updateStorefront()
    }

    // Publication and container cells take one column, every other row spans the full width
    private inner class ColumnSizer : GridLayoutManager.SpanSizeLookup() {
        /**
         * View types 3 and 4 (publication and container cells) take one span; showcase, picker and
         * empty rows take every column. If reading the type throws IndexOutOfBoundsException, for
         * example while the displayed list is being swapped, 0 is returned.
         */
        override fun getSpanSize(position: Int): Int {
            return try {
                when (storefrontRecyclerView?.adapter?.getItemViewType(position)) {
                    3, 4 -> 1
                    else -> columns
                }
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
                0
            }
        }
    }

    // Queried update
    private fun updateStorefront() {
        // Each call starts a new task on the shared pool, so tasks can overlap, and whichever
        // finishes last sets the lists.
        StorefrontUpdateTask(currentContainer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * container starts as currentContainer and may be replaced by a picker item or by the default
     * container itself.
     */
    private inner class StorefrontUpdateTask(private var container: MiradoEntity?)
        : AsyncTask<Unit, Unit, Unit>() {
        /**
         * These results stay private until onPostExecute; a null list means that part was not
         * loaded and the fragment's list is kept.
         */
        private var isPickerStorefront = false
        private var showcase: ArrayList<MiradoEntity>? = null
        private var picker: ArrayList<MiradoEntity>? = null
        private var displayed: ArrayList<MiradoEntity>? = null

        /**
         * Reads the database off the main thread; onPostExecute then replaces the shared lists and
         * notifies the adapter. If there is no default container, nothing is replaced.
         */
        override fun doInBackground(vararg params: Unit?) {
            Dlog.d("SFUpdateTask", "run()")

            // Query home container and pickers if any
            StoreEntityDbHelper.INSTANCE.getDefaultContainer(StorefrontPrefs.getCurrentUser())?.apply {
                showcase = StoreEntityDbHelper.INSTANCE.getShowcaseEntities(StorefrontPrefs.getCurrentUser())
                // Case-insensitive, so "picker" and "PICKER" also make this a picker storefront.
                isPickerStorefront = entityType.equals("Picker", true)

                if (isPickerStorefront) {
                    // On a picker storefront, the default container's children are the picker
                    // items.
                    picker = StoreEntityDbHelper.INSTANCE.getEntitiesForContainer(this)

                    // FIllING PICKER
                    // check if container is null and select the first picker item
                    if (container == null) container = picker!!.firstOrNull()
                    // check if container matches one of the items in the new picker,
                    // if so, select the freshly loaded instance of that item
                    container?.let { selected ->
                        StoreEntityDbHelper.INSTANCE.getEntitiesForContainer(this).forEach {
                            // Swaps in the fresh database instance of the selected item; if no
                            // child has its id, the old instance is kept.
                            if (it.id == selected.id) {
                                container = it
                            }
                        }
                    }
                }
                // clearing picker
                else {
                    // An empty picker turns row 1 into the placeholder, and the default container
                    // becomes the source of the displayed rows.
                    picker = arrayListOf()
                    container = this
                }

                // FILLING CONTENT
                container?.apply {
                    // Children of the selected container become the displayed rows after their
                    // downloaded status is checked.
                    val containerPubs = StoreEntityDbHelper.INSTANCE.getEntitiesForContainer(this)
                    // Once the fragment has left its activity there is nothing to fill.
                    Util.checkDownloadedStatus(context ?: return, containerPubs)
                    displayed = containerPubs
                }
            }
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)

            // Swapped here, on the UI thread, just before the adapter is notified
            showcase?.let { showcaseMiradoEntities = it }
            // Assigned on the UI thread, so the adapter reads either the old lists or the new
            // ones.
            picker?.let { pickerMiradoEntities = it }
            // currentContainer changes only when its children were loaded, so the selected
            // container and the displayed rows stay paired; an empty picker leaves both unchanged.
            displayed?.let { displayedMiradoEntities = it; currentContainer = container }
            // The view is gone when the user left the storefront before this update ended.
            val view = view ?: return

            // Filling storefront recycler
            view.findViewById<ProgressBar?>(R.id.storefrontLoadingIndicator)?.visibility = View.GONE
            // Hiding the loading indicator and notifying happen only when the view still exists.
            storefrontAdapter?.notifyDataSetChanged()

            // Filling Toolbar
            if (isPickerStorefront || BuildConfig.IS_SHOWING_DATE_PICKER_IN_MAIN_TOOLBAR) {
                // Hidden on picker storefronts and when the date picker is in the main toolbar,
                // where updates arrive through externalOnEntitiesUpdated instead.
                view.findViewById<AppBarLayout?>(R.id.storefrontDateToolbar)?.visibility = View.GONE
            } else {
                view.findViewById<AppBarLayout?>(R.id.storefrontDateToolbar)?.visibility = View.VISIBLE

                // setup date picker view only when user is not on picker storefront
                view.findViewById<DatePickerView?>(R.id.datePickerView)?.apply {
                    // Date selections come back to onEntitiesUpdated; the also block then sets up
                    // the picker with the selected container, and skips setup when there is no
                    // container.
                    setOnFilteredEntitiesUpdatedListener(this@StorefrontFragment)
                } .also { view ->
                    container?.let { view?.setup(it, null, null) }
                }
            }

            // send configuration signal
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("STOREFRONT_DISPLAYED"))
        }
    }

    private inner class StorefrontAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The two extra rows are the showcase and the picker or placeholder row, so an empty
         * displayed list still gives 2 items.
         */
        override fun getItemCount(): Int = displayedMiradoEntities.size + 2

        /**
         * Example: with a non-empty picker and displayed rows [Publication, Issue], the types are
         * 0, 1, 3, 4; any entity type other than "Publication", compared case-insensitively, gets
         * 4.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> 0
                1 -> if (pickerMiradoEntities.size > 0) 1 else 2
                else -> if (displayedMiradoEntities[position - 2].entityType.equals("Publication", true)) 3 else 4
            }
        }

        /**
         * Type 2, and any type not listed, becomes an EmptyHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                // The build flag chooses between the ad layout and the default showcase layout.
                0 -> ShowcaseHolder(
                        if (BuildConfig.HAS_SHOWCASE_AD) LayoutInflater
                                .from(context).inflate(R.layout.showcase_ad_layout, parent, false)
                        else LayoutInflater
                                .from(context).inflate(R.layout.showcase_default_layout, parent, false),
                        showcaseMiradoEntities
                )
                // Picker selections go to onEntitiesUpdated on this fragment.
                1 -> PickerHolder(
                        LayoutInflater.from(context).inflate(R.layout.picker_layout, parent, false)
                ).apply { setOnFilteredEntitiesUpdatedListener(this@StorefrontFragment) }
                3 -> PubViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.storepublication_layout, parent, false),
                        null
                )
                4 -> ContainerViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.storecontainer_layout, parent, false)
                )
                else -> EmptyHolder(
                        LayoutInflater.from(context).inflate(R.layout.empty_layout, parent, false)
                )
            }
        }

        /**
         * Type 2 rows bind nothing. Positions from 2 map to displayedMiradoEntities[position - 2].
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder.itemViewType) {
                0 -> (holder as ShowcaseHolder).bindShowcase(showcaseMiradoEntities)
                // The picker row stays unbound while no container is selected.
                1 -> currentContainer?.let {
                    (holder as PickerHolder).bindPicker(pickerMiradoEntities, it)
                }
                3 -> (holder as PubViewHolder).bindPub(displayedMiradoEntities[position - 2], false, false)
                4 -> (holder as ContainerViewHolder).bindContainer(displayedMiradoEntities[position - 2])
            }
        }
    }

    /**
     * Placeholder for row 1 on non-picker storefronts; it has no binding.
     */
    private inner class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Date Picker setup
    fun setupDatePickerView(datePickerView: DatePickerView) {
        /**
         * Does nothing until a container has been selected.
         */
        currentContainer?.let { container ->
            datePickerView.setup(container, null, null)
        }
    }

    // Forwards filtered entity updates from outside when the date picker lives in the main toolbar
    fun externalOnEntitiesUpdated(entities: ArrayList<MiradoEntity>, container: MiradoEntity?) {
        // Ignored unless the build shows the date picker in the main toolbar, which is the case
        // where the storefront's own date toolbar is hidden.
        if (BuildConfig.IS_SHOWING_DATE_PICKER_IN_MAIN_TOOLBAR) onEntitiesUpdated(entities, container)
    }
}
