/*
 * Shows downloaded publications in a grid and lets the user open them, mark them as favorites, or
 * delete them. On each resume it asks DownloadedPubPresenter to load publications. The presenter
 * answers from a worker thread through the DownloadedPubView callbacks, which move to the UI
 * thread, replace displayedPubs, refresh the adapter and recompute the toolbar state. Two toolbar
 * menu items flip isEditingFavorites and isDeletingPubs, and each grid cell's click reads those
 * flags to decide whether to favorite, delete or open. Favorites are kept in StorefrontPrefs as a
 * set of guids, and every change triggers a reload so the cells rebind with the new state.
 */
package com.example.breton.publicationxmlparser.bookshelf

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.NavUtils
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.bignerdranch.android.multiselector.MultiSelector
import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.MainActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.store.viewholders.PubViewHolder
import com.example.breton.publicationxmlparser.util.Util
import kotlinx.android.synthetic.main.fragment_bookshelf.*

class BookshelfFragment : Fragment(), DownloadedPubView, Toolbar.OnMenuItemClickListener, View.OnClickListener {
    // Backing list for the adapter and the toolbar rules; the callbacks replace it only inside
    // runOnUiThread blocks, so readers see it on the UI thread.
    private var displayedPubs: List<MiradoEntity> = mutableListOf()
    // Lazy so that context is read at first use, which comes from onResume after the fragment is
    // attached.
    private val bookshelfPresenter: DownloadedPubPresenter by lazy {
        DownloadedPubPresenter(
                this,
                DownloadedPubRepository(Util.getPublicationDirectory(context))
        )
    }

    private val bookshelfAdapter = BookshelfAdapter()
    // These mode flags are read by setToolbarState, the cell click handler and bindPub;
    // setToolbarState keeps the two modes apart by disabling the other mode's menu item.
    internal var isEditingFavorites = false
    internal var isDeletingPubs = false

    companion object {
        fun newInstance() = BookshelfFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater?, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_bookshelf, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu must be inflated before setToolbarState runs, because that method looks the
        // items up by id and would otherwise find nothing.
        bookshelfToolbar.inflateMenu(R.menu.menu_bookshelf_context)
        if (BuildConfig.IS_SHOWING_MAIN_TOOLBAR) {
            bookshelfToolbar.title = getString(R.string.title_bookshelf)
            val drawable = ContextCompat.getDrawable(context, R.drawable.icon_close_white).mutate()
            DrawableCompat.setTint(drawable, Color.WHITE)
            bookshelfToolbar.navigationIcon = drawable
        }
        bookshelfToolbar.setOnMenuItemClickListener(this)
        bookshelfToolbar.setNavigationOnClickListener(this)
        // Until a load arrives, displayedPubs is empty, so both items start disabled.
        setToolbarState()
        bookshelfRecyclerView.layoutManager = GridLayoutManager(context, columns)
        bookshelfRecyclerView.adapter = bookshelfAdapter
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Compares the clicked item by identity against the items found by id. Returning true
        // marks every click as handled, including clicks on unmatched items.
        when (item) {
            favoriteMenuItem() -> onFavoriteMenuItemClicked()
            deleteMenuItem() -> onDeleteMenuItemClicked()
        }
        return true
    }

    override fun onClick(view: View?) {
        // Runs for the toolbar navigation icon and goes up to MainActivity.
        NavUtils.navigateUpTo(activity, Intent(context, MainActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        loadPubs()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen drops any editing mode, so the reload in the next onResume shows the
        // cells in their plain state.
        isEditingFavorites = false
        isDeletingPubs = false
    }

    private fun loadPubs() {
        bookshelfPresenter.loadPubs()
    }

    internal fun toggleFavoritePub(entity: MiradoEntity) {
        // Toggle example: with favorites {a, b}, guid b gives {a} and guid c gives {a, b, c}. The
        // reload then makes the cells rebind with the new favorite state.
        val newFavorites = StorefrontPrefs.favorites.toMutableList()
        if (entity.guid in newFavorites) newFavorites.remove(entity.guid) else newFavorites.add(entity.guid)
        StorefrontPrefs.favorites = newFavorites.toSet()
        loadPubs()
    }

    internal fun deletePub(entity: MiradoEntity) {
        // Deletion starts only from the dialog's positive button, and the presenter reports the
        // outcome through pubDeleted or pubNotDeleted.
        AlertDialog.Builder(context)
                .setTitle(String.format(getString(R.string.are_you_sure_delete_title), entity.name))
                .setMessage(getString(R.string.are_you_sure_delete_message))
                .setPositiveButton(getString(R.string.are_you_sure_delete_OK), object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        bookshelfPresenter.deletePub(entity)
                    }
                })
                .setNegativeButton(getString(R.string.are_you_sure_delete_cancel), null)
                .show()

    }

    internal fun openPublication(miradoEntity: MiradoEntity) {
        Util.viewPublication(activity, miradoEntity)
    }

    private fun favoriteMenuItem() = bookshelfToolbar.menu.findItem(R.id.menu_item_favorite_pubs)

    private fun deleteMenuItem() = bookshelfToolbar.menu.findItem(R.id.menu_item_delete_pubs)

    // Only one editing mode (favorites or delete) can be active at a time
    private fun setToolbarState() {
        val favoriteMenuItem = favoriteMenuItem()
        val deleteMenuItem = deleteMenuItem()
        // Favorites is disabled when nothing is shown or delete mode is on. It stays enabled while
        // favorites mode is on so that mode can be switched off. Delete follows the mirror rule:
        // it is disabled in favorites mode or when nothing is shown.
        val isFavoritesEnabled = when {
            displayedPubs.isEmpty() -> false
            isEditingFavorites -> true
            isDeletingPubs -> false
            else -> true
        }
        favoriteMenuItem.setMenuItemEnabled(isFavoritesEnabled)
        deleteMenuItem.setMenuItemEnabled(if (isEditingFavorites || displayedPubs.isEmpty()) false else true)
    }

    private fun MenuItem.setMenuItemEnabled(enabled: Boolean) {
        this.isEnabled = enabled
        // Alpha runs from 0 to 255, and 75 dims the icon so a disabled item looks greyed out.
        this.icon.alpha = if (enabled) 255 else 75
    }

    private fun onFavoriteMenuItemClicked() {
        // Flipping the flag and then reloading makes every cell rebind with the new mode.
        isEditingFavorites = !isEditingFavorites
        setToolbarState()
        loadPubs()
    }

    private fun onDeleteMenuItemClicked() {
        isDeletingPubs = !isDeletingPubs
        setToolbarState()
        loadPubs()
    }

    override fun displayPubs(miradoEntities: List<MiradoEntity>) {
        // The presenter calls from a pool thread, so the UI work is posted to the main thread. If
        // the fragment is detached, activity is null and the update is dropped.
        activity?.runOnUiThread {
            displayedPubs = miradoEntities
            bookshelfAdapter.notifyDataSetChanged()
            bookshelfLoadingIndicator.visibility = View.GONE
            setToolbarState()
        }
    }

    override fun displayNoPubs() {
        activity?.runOnUiThread {
            displayedPubs = emptyList()
            bookshelfAdapter.notifyDataSetChanged()
            bookshelfLoadingIndicator.visibility = View.GONE
            setToolbarState()
        }
    }

    override fun pubDeleted() {
        activity?.runOnUiThread {
            // If the shown list held at most one item, this delete removed the last one, so delete
            // mode is left before reloading; otherwise the mode stays on for further deletions.
            if (displayedPubs.size <=1) isDeletingPubs = false
            loadPubs()
        }
    }

    override fun pubNotDeleted() {
        activity?.runOnUiThread {
            AlertDialog.Builder(context)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.delete_pub_error_message))
                    .show()
        }
    }

    // Grid column count is the screen width divided by the column width, truncated. For example,
    // 1080 px / 300 px = 3.6 gives 3. The value is computed once per fragment instance.
    private val columns: Int by lazy {
        val metrics = resources.displayMetrics
        val widthPixels = metrics.widthPixels
        val colWidth = resources.getDimension(R.dimen.storefront_column_width)
        (widthPixels / colWidth).toInt()
    }

    inner class BookshelfHolder(itemView: View, val multiSelector: MultiSelector = MultiSelector())
        : PubViewHolder(itemView, multiSelector) {

        init {
            // Routes clicks by mode: favorites is checked first, then delete, and otherwise the
            // publication opens. Each action uses the miradoEntity the holder last bound.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (isEditingFavorites) toggleFavoritePub(miradoEntity)
                    else if (isDeletingPubs) deletePub(miradoEntity)
                    else openPublication(miradoEntity)
                }
            })
        }
    }

    inner class BookshelfAdapter : RecyclerView.Adapter<BookshelfHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookshelfHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.storepublication_bookshelf_layout, parent, false)
            return BookshelfHolder(view, MultiSelector())
        }

        override fun onBindViewHolder(holder: BookshelfHolder, position: Int) {
            // Both mode flags are passed so the cell can reflect the current editing mode.
            holder.bindPub(displayedPubs[position], isEditingFavorites, isDeletingPubs)
        }

        override fun getItemCount(): Int = displayedPubs.size
    }
}
