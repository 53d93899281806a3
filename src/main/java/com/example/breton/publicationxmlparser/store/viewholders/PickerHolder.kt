/*
 * Renders a horizontal strip of containers that seems endless, with a title and a "view all"
 * button. bindPicker filters the incoming entities into storeContainers and sets selectedItem. The
 * inner adapter repeats that list 100000 times and maps each position back with a modulo. Tapping
 * an item stores its position, fetches that container's entities and hands them to the listener,
 * so setOnFilteredEntitiesUpdatedListener must be called before any tap. The button opens
 * SelectedContainerActivity for the selected container.
 */
package com.example.breton.publicationxmlparser.store.viewholders

import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.OnFilteredEntitiesUpdatedListener
import com.example.breton.publicationxmlparser.store.SelectedContainerActivity
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper

/**
 * View type for containers whose image string is non-empty; a holder of this type shows the image
 * through Glide.
 */
const val PICKER_HOLDER_IMAGE_ITEM = 1

/**
 * View type for containers with an empty image string; a holder of this type shows the container
 * name instead.
 */
const val PICKER_HOLDER_TEXT_ITEM = 2

class PickerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val containerNameTextView: TextView
    private val _recyclerView: RecyclerView
    private val pickerItemAdapter: PickerItemAdapter
    /**
     * Dereferenced with !! in selectedContainerChanged, so it has to be set before the first item
     * tap.
     */
    private var listener: OnFilteredEntitiesUpdatedListener? = null
    /**
     * After bindPicker this is an index into storeContainers. After a tap it is an adapter
     * position until the next bind. Item binding and the click handlers reduce it modulo the
     * list size.
     */
    internal var selectedItem: Int = 0
    /**
     * Replaced by a new list on every bindPicker. The adapter reads it directly, so its size
     * drives getItemCount and every modulo.
     */
    internal var storeContainers = ArrayList<MiradoEntity>()

    init {
        containerNameTextView = itemView.findViewById(R.id.pickerContainerTitle)
        pickerItemAdapter = PickerItemAdapter()
        val viewAllButton = itemView.findViewById<Button>(R.id.viewAllButton)
        val selectedContainerOnClickListener = View.OnClickListener {
            val intent = Intent(itemView.context, SelectedContainerActivity::class.java)
            // The modulo covers both kinds of selectedItem value. For example, with 3 containers a
            // tapped position of 150001 gives 150001 % 3 = 1, which is the second container.
            intent.putExtra("container", storeContainers[selectedItem % storeContainers.size])
            itemView.context.startActivity(intent)
        }
        viewAllButton.setOnClickListener(selectedContainerOnClickListener)
        _recyclerView = itemView.findViewById(R.id.pickerRecyclerView)
        val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        _recyclerView.layoutManager = layoutManager
        _recyclerView.adapter = pickerItemAdapter
    }

    fun setOnFilteredEntitiesUpdatedListener(listener: OnFilteredEntitiesUpdatedListener) {
        this.listener = listener
    }

    fun bindPicker(entities: ArrayList<MiradoEntity>, currentContainer: MiradoEntity) {
        // Entities whose type is "picker" (in any case) are dropped, and the rest keep their
        // order. If none matches currentContainer, the first is selected and the title stays.
        storeContainers = ArrayList()
        // Reset so that a tap position from an earlier binding does not carry over.
        selectedItem = 0

        for (i in entities.indices) {
            val entity = entities[i]
            if (!entity.entityType.equals("picker", ignoreCase = true)) {
                storeContainers.add(entity)
                if (entity.id == currentContainer.id) {
                    // This is the index in the filtered list, not in entities. For example, with
                    // entities [picker, A, B] and current B, selectedItem becomes 1.
                    selectedItem = storeContainers.size - 1
                    containerNameTextView.text = entity.name
                }
            }
        }
        // Notified before itemCount is read, since the count is derived from the new list's size.
        pickerItemAdapter.notifyDataSetChanged()
        // Start in the middle of the repeating list so it can be scrolled both ways
        val offset = _recyclerView.adapter.itemCount / 2
        // The offset is size * 50000, a multiple of the list size. For example, 4 containers give
        // itemCount 400000 and offset 200000, so selectedItem 2 scrolls to 200002, and 200002 % 4
        // = 2.
        _recyclerView.scrollToPosition(offset + selectedItem)
    }

    internal fun selectedContainerChanged(container: MiradoEntity) {
        // Called from the item tap handler, so this helper call runs on the main thread.
        val filteredEntities = StoreEntityDbHelper.INSTANCE.getEntitiesForContainer(container)

        listener!!.onEntitiesUpdated(filteredEntities, container)
    }

    internal inner class PickerItemAdapter : RecyclerView.Adapter<PickerItemAdapter.PickerItemHolderBase>() {
        private val inflater: LayoutInflater = LayoutInflater.from(itemView.context)

        override fun getItemCount(): Int {
            return storeContainers.size * 100000 // used to spin endlessly
        }

        override fun getItemViewType(position: Int): Int {
            val truePos = position % storeContainers.size
            if (storeContainers[truePos].image.length == 0) {
                return PICKER_HOLDER_TEXT_ITEM
            }
            return PICKER_HOLDER_IMAGE_ITEM
        }

        /**
         * getItemViewType only ever returns these two values, so one branch always assigns a
         * holder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickerItemHolderBase? {
            var holderBase: PickerItemHolderBase? = null

            when (viewType) {
                PICKER_HOLDER_IMAGE_ITEM -> holderBase = ImagePickerItemHolder(inflater.inflate(R.layout.picker_item_image_layout, parent, false))
                PICKER_HOLDER_TEXT_ITEM -> holderBase = TextPickerItemHolder(inflater.inflate(R.layout.picker_item_text_layout, parent, false))
            }

            return holderBase
        }

        override fun onBindViewHolder(holder: PickerItemHolderBase, position: Int) {
            val trueItem = position % storeContainers.size
            val container = storeContainers[trueItem]
            holder.bindContainer(container)
            // Comparing by modulo highlights every repeated copy of the selected container. For
            // example, with 3 containers and selectedItem 1, positions 1, 4, 7 and so on are all
            // highlighted.
            holder.setSelected(selectedItem % storeContainers.size == position % storeContainers.size)
        }

        internal abstract inner class PickerItemHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal abstract fun bindContainer(container: MiradoEntity)

            internal abstract val containerView: FrameLayout

            init {
                itemView.setOnClickListener {
                    // Stores the raw adapter position. notifyDataSetChanged then rebinds the
                    // visible rows, which moves the highlight to the tapped container.
                    selectedItem = layoutPosition
                    selectedContainerChanged(storeContainers[selectedItem % storeContainers.size])
                    pickerItemAdapter.notifyDataSetChanged()
                }
            }

            /**
             * Both branches set elevation, background and scale, because holders are recycled and
             * must lose a highlight left by an earlier binding.
             */
            fun setSelected(selected: Boolean) {
                if (selected) {
                    ViewCompat.setElevation(containerView, 8f)
                    val drawable: Drawable? = ContextCompat.getDrawable(itemView.context, R.drawable.picker_item_border)
                    containerView.setBackground(drawable)
                    itemView.scaleX = 1.05f
                    itemView.scaleY = 1.05f
                } else {
                    ViewCompat.setElevation(containerView, 2f)
                    val drawable: Drawable? = ContextCompat.getDrawable(itemView.context, R.drawable.picker_item_no_border)
                    containerView.setBackground(drawable)
                    itemView.scaleX = 1f
                    itemView.scaleY = 1f
                }
            }
        }

        internal inner class ImagePickerItemHolder(itemView: View) : PickerItemHolderBase(itemView) {
            private val imageView: ImageView = itemView.findViewById(R.id.pickerImageItemImageView)
            override val containerView: FrameLayout = itemView.findViewById(R.id.pickerImageContainer)

            override fun bindContainer(container: MiradoEntity) {
                // Glide loads the container's image string into the view, replacing whatever an
                // earlier binding showed.
                Glide.with(itemView.context).load(container.image).into(imageView)
            }
        }

        internal inner class TextPickerItemHolder(itemView: View) : PickerItemHolderBase(itemView) {
            /**
             * setSelected styles this frame, which is reached through the abstract property in the
             * base class.
             */
            override val containerView: FrameLayout = itemView.findViewById(R.id.pickerTextContainer)
            private val textView: TextView = itemView.findViewById(R.id.pickerTextItemTextView)

            override fun bindContainer(container: MiradoEntity) {
                textView.text = container.name
            }
        }
    }
}
