/*
 * Shows one container as a list row: its name plus up to three entity images, read from the
 * database on a background thread and applied on the main thread. bindContainer records the
 * container in _container, which the stale-result check and the click handler both read. A tap
 * opens SelectedContainerActivity with that container under the "container" extra.
 */
package com.example.breton.publicationxmlparser.store.viewholders

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bignerdranch.android.multiselector.MultiSelector
import com.bumptech.glide.Glide
import com.bignerdranch.android.multiselector.SwappingHolder
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.SelectedContainerActivity
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper
import com.example.breton.publicationxmlparser.util.Util

/**
 * Each holder builds its own MultiSelector instead of receiving one from outside.
 */
class ContainerViewHolder(itemView: View) : SwappingHolder(itemView, MultiSelector()), View.OnClickListener {
    val topImageView : ImageView = itemView.findViewById(R.id.storeContainerLayoutImageViewTop)
    val middleImageView : ImageView = itemView.findViewById(R.id.storeContainerLayoutImageViewMiddle)
    val bottomImageView : ImageView = itemView.findViewById(R.id.storeContainerLayoutImageViewBottom)
    val nameTextView : TextView = itemView.findViewById(R.id.storeContainerNameTextView)

    /**
     * Null until the first bindContainer call, so a tap before any bind passes a null extra.
     */
    private var _container: MiradoEntity? = null

    init {itemView.setOnClickListener(this)}

    override fun onClick(v: View) {
        val intent = Intent(v.context, SelectedContainerActivity::class.java)
        intent.putExtra("container", _container)
        v.context.startActivity(intent)
    }

    fun bindContainer(container: MiradoEntity) {
        val handler = Handler(Looper.getMainLooper())
        // Assigned before the thread starts, so a later bind overwrites it first. For example, if
        // A is bound and then B before A's query returns, _container is B and A's posted update
        // returns early.
        _container = container

        // Load from the database off the main thread, then update the views on it
        Thread(Runnable {
            // Every bind starts a new thread, and the posted lambda captures this query result.
            val storeEntities = StoreEntityDbHelper.INSTANCE.getFirstThreeEntitiesForContainer(container)

            handler.post {
                // The holder was rebound to another container while this one loaded.
                if (_container !== container) return@post
                nameTextView.text = container.name
                // Each of the first three entities goes to its own image view. With fewer
                // entities, the remaining image views are cleared.
                if (storeEntities.size > 0) {
                    // For example, two entities fill the top and middle views and clear the bottom
                    // one, so a recycled row shows no leftover image.
                    Util.loadPublicationBookshelfImage(topImageView, storeEntities[0])
                } else Glide.with(itemView.context).clear(topImageView)
                if (storeEntities.size > 1) {
                    Util.loadPublicationBookshelfImage(middleImageView, storeEntities[1])
                } else Glide.with(itemView.context).clear(middleImageView)
                if (storeEntities.size > 2) {
                    Util.loadPublicationBookshelfImage(bottomImageView, storeEntities[2])
                } else Glide.with(itemView.context).clear(bottomImageView)
            }
        }).start()
    }
}
