/*
 * Displays an image markup that fills its frame, with Glide loading the asset file found under
 * basePath. Being current or not only toggles the view's visibility.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import java.io.File

class MarkupImageView : BaseMarkup {

    /**
     * Each constructor attaches the same full-size ImageView.
     */
    constructor(context: Context) : super(context) {
        imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(imageView)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(imageView)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(imageView)
    }

    /**
     * Kotlin runs this initializer after the super call and before any constructor body, so the
     * constructors can use it even though it is declared below them.
     */
    private val imageView: ImageView = ImageView(context)

    /**
     * If the markup has no asset, nothing is loaded and ovMarkup is left unset.
     */
    fun createImage(markup: OVMarkup, basePath: String) {
        markup.asset?.let {asset ->
            Glide.with(context).load(File(basePath, asset.value)).into(imageView)
            this.ovMarkup = markup
        }
    }

    /**
     * isMarkupVisible is ignored; a current markup is always made visible.
     */
    override fun isCurrent(isMarkupVisible: Boolean) {
        this.visibility = View.VISIBLE
    }

    override fun isNotCurrent() {
        this.visibility = View.GONE
    }

    override fun dispose() {
        // nothing in this kind of markup needs disposal
    }

}
