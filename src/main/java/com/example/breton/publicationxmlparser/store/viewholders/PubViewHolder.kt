/*
 * Binds one publication entity into a list row. bindPub stores the entity and fills in the name,
 * issue tag, download progress and cover image. It also shows or hides the status,
 * subscriber-only, favorite and delete overlays according to the two editing modes. The click
 * listener reads the stored entity's id, and the status-icon lookup reads its guid, so bindPub
 * must run before either one. BookshelfHolder instances map status codes to icons differently from
 * other holders.
 */
package com.example.breton.publicationxmlparser.store.viewholders

import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bignerdranch.android.multiselector.MultiSelector
import com.bignerdranch.android.multiselector.SwappingHolder
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.bookshelf.BookshelfFragment
import com.example.breton.publicationxmlparser.printvalidation.ExternalSubscriptionValidator
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.pubdetail.PubDetailActivity
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Util

/**
 * A null selector is replaced with a fresh MultiSelector, so SwappingHolder never receives null.
 */
open class PubViewHolder(itemView: View, multiSelector:
MultiSelector?) : SwappingHolder(itemView, multiSelector ?: MultiSelector()) {

  lateinit var miradoEntity: MiradoEntity
    protected set
  /**
   * The view lookups are lazy and nullable, so a layout without one of these ids simply skips that
   * part of binding.
   */
  private val storeItemImageView: ImageView? by lazy { itemView.findViewById(R.id.storeItemImageView) as ImageView? }
  private val storeItemPubNameView: TextView? by lazy { itemView.findViewById(R.id.storeItemPubNameView) as
      TextView? }
  private val storeItemProgress: ProgressBar? by lazy { itemView.findViewById(R.id.storeItemProgress) as
      ProgressBar? }
  private val storeItemPubIssueTagView: TextView? by lazy { itemView.findViewById(R.id.storeItemPubIssueTagView)
       as TextView? }
  private val storeItemStatusImage: ImageView? by lazy { itemView.findViewById(R.id.storeItemStatusImage) as
      ImageView? }
  private val forSubscribersOnlyTextView: TextView? by lazy { itemView.findViewById(R.id.forSubscribersOnlyTextView)
      as TextView? }
  private val favoriteImageView: ImageView? by lazy { itemView.findViewById(R.id.favoriteImageView) as ImageView? }
  private val deleteImageView: ImageView? by lazy { itemView.findViewById(R.id.deleteImageView) as ImageView? }


  init {
    itemView.setOnClickListener {
      view ->
      val context = view.context
      val intent = Intent(context, PubDetailActivity::class.java)
      // This is read when the row is clicked, so a click before the first bindPub throws because
      // the lateinit field is still unset.
      intent.putExtra("pub", miradoEntity.id)
      view.context.startActivity(intent)
    }
  }

  fun bindPub(entity: MiradoEntity?, isEditingFavorites: Boolean,
              isDeletingPubs: Boolean) {
    // A null entity returns early and leaves the row showing whatever it was last bound to.
    if (entity == null) return
    miradoEntity = entity

    // Without the cover image view nothing else is bound, not even the name or the progress bar.
    val imageView = storeItemImageView ?: return
    setProgress(entity.percentDownloaded)

    storeItemPubNameView?.text = entity.name
    storeItemPubIssueTagView?.text = entity.issueTag
    // The status icon is hidden first so a reused row drops its old icon; in delete mode it stays
    // hidden.
    storeItemStatusImage?.visibility = View.GONE

    if (!isDeletingPubs) {
      val statusDrawable = getDrawableForStatus(entity.status)
      statusDrawable?.let { drawable ->
        storeItemStatusImage?.setImageDrawable(drawable)
        storeItemStatusImage?.visibility = View.VISIBLE
      }
    }

    forSubscribersOnlyTextView?.visibility = View.GONE
    // Premium issues without an aspid are subscriber-only unless an external subscription has been validated
    if (entity.premium && (entity.aspid == null || entity.aspid?.isEmpty() as Boolean)) {
      if (!ExternalSubscriptionValidator.isValidated) {
        forSubscribersOnlyTextView?.visibility = View.VISIBLE
      }
    }
    // Either editing mode dims the cover to 0.35 alpha.
    imageView.alpha = if (isEditingFavorites || isDeletingPubs) 0.35f else 1.0f
    favoriteImageView?.visibility = if (isEditingFavorites) View.VISIBLE else View.GONE
    deleteImageView?.visibility = if (isDeletingPubs) View.VISIBLE else View.GONE

    Util.loadPublicationBookshelfImage(imageView, entity)
  }

  private fun getDrawableForStatus(status: Int): Drawable? {
    val favs = StorefrontPrefs.favorites
    // A favorite gets the heart on any holder. A non-favorite gets the viewable icon, except on
    // the bookshelf, where 0 means no icon.
    val image = if (favs.contains(miradoEntity.guid)) {
      R.drawable.heart
    } else {
      if (this !is BookshelfFragment.BookshelfHolder) R.drawable.viewable_issue_icon else 0
    }

    // on the bookshelf, status 2 is shown the same way as status 1
    var proxyStatus = status
    if (this is BookshelfFragment.BookshelfHolder && status == 2) {
      proxyStatus = 1
    }

    // Status 5 always gets the new-issue icon. Status 1 gets the image chosen above, or null when
    // that image is 0. For example, a non-favorite with status 2 on the bookshelf becomes 1, gets
    // image 0, and so returns null.
    return when(proxyStatus) {
      5 -> ContextCompat.getDrawable(itemView.context, R.drawable.new_issue_icon)
      1 -> if (image > 0) ContextCompat.getDrawable(itemView.context, image) else null
      else -> null
    }

  }

  private fun setProgress(percentage: Int) {
    // The bar shows only for values from 1 to 99; for example, 0 or 100 hides it. INVISIBLE keeps
    // its layout space.
    if (1 > percentage || 99 < percentage) {
      storeItemProgress?.visibility = View.INVISIBLE
    } else {
      storeItemProgress?.visibility = View.VISIBLE
      storeItemProgress?.setProgress(percentage)
    }
  }
}
