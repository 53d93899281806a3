/*
 * Checks the auto-delete radio group on the settings screen. It covers the labels and the default
 * choice, and confirms that a tap stores the number of days in StorefrontPrefs.autoDelete and
 * shows as checked on a newly opened screen. It also checks how a stored set of options is
 * filtered and ordered into tags.
 */
package com.example.breton.publicationxmlparser.settings

import android.widget.RadioButton
import android.widget.RadioGroup
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The auto-delete choice (autodelete/AutoDeleteView), as the settings screen shows it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AutoDeleteChoiceTest {

    /**
     * Opens a new detail screen on every call, so the second call in a test reads the checked
     * state from what was stored, not from the buttons just tapped.
     */
    private fun choices(): List<RadioButton> {
        val group = openSetting("Auto delete").settingView().findViewById<RadioGroup>(R.id.autoDeleteRadioGroup)!!
        return (0 until group.childCount).map { group.getChildAt(it) as RadioButton }
    }

    @Test
    fun choiceIsStoredAndShownCheckedAgain() {
        Device.boot()
        // The buttons are built from AppPropertiesManager.autoDeleteOptions, so the screen is
        // opened only once those options are loaded.
        Device.waitFor { AppPropertiesManager.autoDeleteOptions.isNotEmpty() }
        val shown = choices()
        assertEquals(listOf("Never", "7 days after download", "14 days after download", "30 days after download"),
                shown.map { it.text.toString() })
        assertEquals(listOf(true, false, false, false), shown.map { it.isChecked })

        shown[2].performClick()
        assertEquals("14", StorefrontPrefs.autoDelete)
        assertEquals(listOf(false, false, true, false), choices().map { it.isChecked })
    }

    @Test
    fun optionsOrdering() {
        Device.boot()
        Device.waitFor { AppPropertiesManager.autoDeleteOptions.isNotEmpty() }
        Device.settle()
        AppPropertiesManager.appPropPrefs.edit()
                .putStringSet("auto_delete_options", setOf("30", "7", "abc", "0", "-1", "007", "120", "14")).commit()
        // Eight stored strings yield five tags. The list starts with never, "abc" and "-1" drop
        // out, and "007" adds no entry of its own. The order is numeric, so 120 follows 30, where
        // string order would put it before 14.
        assertEquals(listOf("never", "7", "14", "30", "120"), choices().map { it.tag })
    }
}
