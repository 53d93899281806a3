/*
 * Shows a radio list of auto-delete choices and stores the picked one in
 * StorefrontPrefs.autoDelete. Each constructor runs the same steps. It turns the configured option
 * strings into distinct positive day counts, inflates the layout and attaches the listener. It
 * then adds a "never" button and one button per day count in ascending order, and checks the
 * button whose tag equals the stored value. The tag holds the raw value ("never" or the day count
 * as text), and that value is both written to and compared with the preference.
 */
package com.example.breton.publicationxmlparser.autodelete

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import kotlinx.android.synthetic.main.layout_auto_delete.view.*

class AutoDeleteView : LinearLayout {

    // Label shown for the "never" button.
    private val neverStr = context.getString(R.string.auto_delete_never)
    // Suffix placed after a day count, so the option "3" is shown as "3 " followed by this text.
    private val templateStr = context.getString(R.string.days_after_download)
    private val autoDeleteOptions = AppPropertiesManager.autoDeleteOptions

    constructor(context: Context?) : super(context) {
        val optionsSet = mutableSetOf<Int>()
        for (item in autoDeleteOptions) {
            // Entries that are not numbers become 0, and the num > 0 test then drops them; for
            // example, options ["7", "abc", "7", "-1", "3"] give the set {7, 3}.
            val num = try {
                item.toInt()
            } catch (e: NumberFormatException) {
                0
            }
            if (num > 0 && !optionsSet.contains(num)) {
                optionsSet.add(num)
            }
        }

        // Must run before autoDeleteRadioGroup is used, since that view comes from this inflated
        // layout.
        View.inflate(getContext(), R.layout.layout_auto_delete, this)

        // Attached before the initial check below, so that check also fires it and writes the same
        // value back to the preference.
        autoDeleteRadioGroup.setOnCheckedChangeListener { _, id ->
            StorefrontPrefs.autoDelete = findViewById<RadioButton>(id).tag.toString()
        }
        addRadioButton("never")
        // Sorted so buttons read in ascending days whatever the config order; for {7, 3} the order
        // is never, 3, 7.
        for (item in optionsSet.sorted()) {
            addRadioButton("$item")
        }

        // Tags come from Int-to-String, so a stored "07" matches no tag; if nothing matches, no
        // button is checked.
        for (i in 0 until autoDeleteRadioGroup.childCount) {
            if (autoDeleteRadioGroup.getChildAt(i).tag == StorefrontPrefs.autoDelete) {
                autoDeleteRadioGroup.check(autoDeleteRadioGroup.getChildAt(i).id)
                break
            }
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val optionsSet = mutableSetOf<Int>()
        for (item in autoDeleteOptions) {
            val num = try {
                item.toInt()
            } catch (e: NumberFormatException) {
                0
            }
            if (num > 0 && !optionsSet.contains(num)) {
                optionsSet.add(num)
            }
        }

        View.inflate(getContext(), R.layout.layout_auto_delete, this)

        autoDeleteRadioGroup.setOnCheckedChangeListener { _, id ->
            StorefrontPrefs.autoDelete = findViewById<RadioButton>(id).tag.toString()
        }
        addRadioButton("never")
        for (item in optionsSet.sorted()) {
            addRadioButton("$item")
        }

        for (i in 0 until autoDeleteRadioGroup.childCount) {
            if (autoDeleteRadioGroup.getChildAt(i).tag == StorefrontPrefs.autoDelete) {
                autoDeleteRadioGroup.check(autoDeleteRadioGroup.getChildAt(i).id)
                break
            }
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val optionsSet = mutableSetOf<Int>()
        for (item in autoDeleteOptions) {
            val num = try {
                item.toInt()
            } catch (e: NumberFormatException) {
                0
            }
            if (num > 0 && !optionsSet.contains(num)) {
                optionsSet.add(num)
            }
        }

        View.inflate(getContext(), R.layout.layout_auto_delete, this)

        autoDeleteRadioGroup.setOnCheckedChangeListener { _, id ->
            StorefrontPrefs.autoDelete = findViewById<RadioButton>(id).tag.toString()
        }
        addRadioButton("never")
        for (item in optionsSet.sorted()) {
            addRadioButton("$item")
        }

        for (i in 0 until autoDeleteRadioGroup.childCount) {
            if (autoDeleteRadioGroup.getChildAt(i).tag == StorefrontPrefs.autoDelete) {
                autoDeleteRadioGroup.check(autoDeleteRadioGroup.getChildAt(i).id)
                break
            }
        }
    }

    private fun addRadioButton(str: String) {
        // Each button is inflated on its own and then added to the group, so every option gets a
        // separate view.
        val radioBtn = View.inflate(context, R.layout.layout_auto_delete_radio_button, null) as RadioButton
        radioBtn.tag = str
        // The "never" tag shows neverStr, and any other tag is shown as the number plus the
        // suffix.
        radioBtn.text = if (str == "never") neverStr else "$str $templateStr"
        autoDeleteRadioGroup.addView(radioBtn)
    }


}
