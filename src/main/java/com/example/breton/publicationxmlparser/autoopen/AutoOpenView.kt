/*
 * A settings row with one switch that shows StorefrontPrefs.allowAutoOpen and stores the switch's
 * new state there on every tap.
 */
package com.example.breton.publicationxmlparser.autoopen

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import kotlinx.android.synthetic.main.layout_auto_open.view.*

class AutoOpenView : LinearLayout {
    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        View.inflate(getContext(), R.layout.layout_auto_open, this)
        autoOpenSwitch.isChecked = StorefrontPrefs.allowAutoOpen
        // This runs after the switch has toggled, so isChecked already holds the value the user
        // just chose.
        autoOpenSwitch.setOnClickListener {
            StorefrontPrefs.allowAutoOpen = autoOpenSwitch.isChecked
        }
    }
}
