package com.example.breton.publicationxmlparser.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.example.breton.publicationxmlparser.BaseActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper
import com.example.breton.publicationxmlparser.store.viewholders.ContainerViewHolder
import com.example.breton.publicationxmlparser.store.viewholders.PubViewHolder
import com.example.breton.publicationxmlparser.util.Util

class SelectedContainerActivity : BaseActivity(), OnFilteredEntitiesUpdatedListener {
    private val adapter = SelectedContainerAdapter()
    private val _publicationUpdatedReceiver = PublicationUpdatedReceiver()
    var displayedEntities = ArrayList<MiradoEntity>()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selected_container)

        // The launching intent must carry a MiradoEntity under "container", since its name and
        // type are read below.
        val container = intent.getParcelableExtra<MiradoEntity>("container")
        val isPhone = resources.getBoolean(R.bool.is_phone)

        setSupportActionBar(findViewById<View>(R.id.selectedContainerToolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = container.name
        // The listener is registered before setup() is called further down, so it is already in
        // place for anything setup reports.
        findViewById<DatePickerView>(R.id.datePickerView)?.setOnFilteredEntitiesUpdatedListener(this)

        //list for phones, grid for larger devices
        val layoutManager: RecyclerView.LayoutManager = if(isPhone){
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }
        else{
            //large devices get a grid with as many columns as fit the screen width

            val width = resources.displayMetrics.widthPixels
            val dim = resources.getDimension(R.dimen.storefront_column_width)
            // Column count is the screen width divided by the column width, truncated toward zero.
            // For example, 1080 px / 300 px = 3.6, which gives 3 columns.
            val numberOfColumns = (width/dim).toInt()
            GridLayoutManager(this, numberOfColumns)
        }

        //set the layout manager and adapter
        findViewById<RecyclerView>(R.id.containerRecyclerView)?.layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.containerRecyclerView)?.adapter = adapter

        //set cache size and enable the drawing cache so that scrolling becomes smoother
        findViewById<RecyclerView>(R.id.containerRecyclerView)?.setItemViewCacheSize(20)
        findViewById<RecyclerView>(R.id.containerRecyclerView)?.isDrawingCacheEnabled = true
        findViewById<RecyclerView>(R.id.containerRecyclerView)?.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        //only show date picker if container is a category
        if(container.entityType.equals("Category", true)){
            val datePickerToolbar = this.findViewById<Toolbar>(R.id.datePickerToolbar)
            datePickerToolbar.visibility = View.VISIBLE

            //no saved state, use current month/year
            if(savedInstanceState == null){
                findViewById<DatePickerView>(R.id.datePickerView)?.setup(container, null, null)
            }
            //state was saved (e.g. screen rotated), use that month/year
            else{
                // Month and year come from onSaveInstanceState. If a key is absent, null is
                // passed, the same as a fresh start.
                findViewById<DatePickerView>(R.id.datePickerView)?.setup(container, savedInstanceState.getString(CURRENT_MONTH_KEY), savedInstanceState.getString(CURRENT_YEAR_KEY))
            }
        }
        //just display all entities
        else{
            val datePickerToolbar = this.findViewById<Toolbar>(R.id.datePickerToolbar)
            datePickerToolbar.visibility = View.GONE
            // This runs inside onCreate, before the first layout pass, so the adapter picks up
            // this list without a notify call.
            displayedEntities = StoreEntityDbHelper.INSTANCE.getEntitiesForContainer(container)
        }
    }

    //for broadcasts when a publication has been updated (complete or download progress)
    override fun onResume() {
        super.onResume()
        // The receiver is registered only while the activity is resumed, so updates broadcast
        // while it is paused are not seen. This call must stay paired with the unregister in
        // onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(_publicationUpdatedReceiver, IntentFilter("PUBLICATION_UPDATED"))
    }
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_publicationUpdatedReceiver)
    }

    //when screen is rotated, need to hold on to the date user was looking at
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        //date picker visible (category selected has date attached), hold on to it
        if(findViewById<DatePickerView>(R.id.datePickerView) != null && findViewById<DatePickerView>(R.id.datePickerView).visibility == View.VISIBLE) {
            outState.putString(CURRENT_MONTH_KEY, findViewById<DatePickerView>(R.id.datePickerView)?.currentMonth)
            outState.putString(CURRENT_YEAR_KEY, findViewById<DatePickerView>(R.id.datePickerView)?.currentYear)
        }
    }

    //for navigation back button
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    //class to handle the display of all titles in selected container
    private inner class SelectedContainerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            var vh: RecyclerView.ViewHolder? = null
            //set PubViewHolder or ContainerViewHolder from the view types that are identified in getItemViewType()

            //publication
            if(viewType == 3){
                val storePublicationLayout = LayoutInflater.from(this@SelectedContainerActivity).inflate(R.layout.storepublication_layout, parent, false)
                vh = PubViewHolder(storePublicationLayout, null)
            }
            //container
            else if(viewType == 4){
                val storeContainerLayout = LayoutInflater.from(this@SelectedContainerActivity).inflate(R.layout.storecontainer_layout, parent, false)
                vh = ContainerViewHolder(storeContainerLayout)
            }
            return vh
        }

        //populate pubViewHolder or containerViewHolder
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val me = displayedEntities[position]
            //publication
            if(holder.itemViewType == 3){
                (holder as PubViewHolder).bindPub(me, false, false)
            }
            //container
            else if(holder.itemViewType == 4){
                (holder as ContainerViewHolder).bindContainer(me)
            }
        }

        //determine if a publication or a container so correct viewholder can be inflated
        override fun getItemViewType(position: Int): Int {
            val me = displayedEntities[position]
            //publication
            return if(me.entityType.equals("Publication", true)){
                3
            }
            //container
            else{
                4
            }
        }

        //number of entities are displaying
        override fun getItemCount(): Int {
            return displayedEntities.size
        }
    }

    //get current entities
    override fun onEntitiesUpdated(entities: ArrayList<MiradoEntity>, container: MiradoEntity?) {
        // The download check runs off the main thread. The list swap and the redraw are posted
        // back with runOnUiThread because views and the adapter's list may only be touched on the
        // UI thread.
        Thread(Runnable {
            //check to see which publications have already been downloaded
            val updatedEntities = Util.checkDownloadedStatus(applicationContext, entities)
            runOnUiThread {
                //set the publications to what has been downloaded
                displayedEntities = updatedEntities
                //display if it's a category
                if(container?.entityType.equals("Category", true)){
                    findViewById<DatePickerView>(R.id.datePickerView)?.visibility = View.VISIBLE
                }

                if(findViewById<RecyclerView>(R.id.containerRecyclerView) != null){
                    findViewById<RecyclerView>(R.id.containerRecyclerView)?.adapter?.notifyDataSetChanged()
                }
            }
        }).start()

    }

    //broadcasts when a publication is downloading or complete
    private inner class PublicationUpdatedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The sender must put the entity under the key "miradoEntity".
            val me = intent.getParcelableExtra<MiradoEntity>("miradoEntity")

            //update the underlying list so that alpha/date list keeps track of this
            for(mirado in displayedEntities){
                // Only the first entity with a matching id is updated. It is changed in place, so
                // its position in the list stays the same.
                if(mirado.id == me.id){
                    mirado.isReadyToView = me.isReadyToView
                    mirado.percentDownloaded = me.percentDownloaded
                    break
                }
            }
            //update the view
            val gridView = findViewById<RecyclerView>(R.id.containerRecyclerView)
            gridView?.adapter?.notifyDataSetChanged()
        }
    }

    companion object {
        private val CURRENT_MONTH_KEY = "CURRENT_MONTH_KEY"
        private val CURRENT_YEAR_KEY = "CURRENT_YEAR_KEY"
    }

}
