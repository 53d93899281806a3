/*
 * Walks the settings screens end to end. The toolbar item and the bottom navigation tab must both
 * show the eight settings in one order, and a tapped row starts SettingDetailActivity with a
 * SettingModel extra. Up navigation from the detail and from the list is captured with upIntentOf.
 * Other tests follow the showcase's validate button, check Account, Help and About, and close a
 * WebViewActivity. Robolectric only records started intents, so each step reads
 * nextStartedActivity and builds the next activity from it by hand.
 */
package com.example.breton.publicationxmlparser.settings

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.example.breton.publicationxmlparser.MainActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.config.HelpPageManager
import com.example.breton.publicationxmlparser.printvalidation.PrintValidationView
import com.example.breton.publicationxmlparser.store.WebViewActivity
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsTest {

    /**
     * Fetched on each use, so nothing touches the application before Device.boot() runs in a test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The row order every list must show; the row indexes tapped below, 3 for Auto open and 5 for
     * Account, point into it.
     */
    private val descriptions = listOf("Print subscription", "Auto delete", "Auto download", "Auto open",
            "Notifications", "Account", "Help", "About")

    @Test
    fun toolbarSettingsListsTheSettingsOpensADetailAndGoesUp() {
        Device.boot()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        val list = Robolectric.buildActivity(SettingListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        assertEquals(descriptions, settingRows(list.window.decorView).map { rowText(it) })
        assertEquals("9.2.51", list.findViewById<TextView>(R.id.versionTextView)!!.text.toString())

        settingRows(list.window.decorView)[3].performClick()
        val opened = shadowOf(list).nextStartedActivity
        // The detail gets its setting from this parcelable, and its action bar title must be the
        // model's description.
        assertEquals(SettingModel("auto_open", "Auto open"), opened.getParcelableExtra<SettingModel>(ARG_SETTING_MODEL))
        val detail = Robolectric.buildActivity(SettingDetailActivity::class.java, opened).setup().get()
        assertEquals("Auto open", detail.supportActionBar!!.title)

        // Up from a detail targets the list. Up from the list targets MainActivity with exactly
        // CLEAR_TOP and SINGLE_TOP, since the equality on flags allows no other flag.
        assertEquals(SettingListActivity::class.java.name,
                upIntentOf { shadowOf(detail).clickMenuItem(android.R.id.home) }!!.component!!.className)
        val up = upIntentOf { shadowOf(list).clickMenuItem(android.R.id.home) }!!
        assertEquals(MainActivity::class.java.name, up.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, up.flags)
    }

    @Test
    fun settingsTabOpensADetail() {
        Device.boot()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.settle()
        main.findViewById<BottomNavigationView>(R.id.mainNavigation)!!.selectedItemId = R.id.menu_settings
        // Running the main looper lets the tab's fragment transaction complete, so
        // findFragmentById sees the settings list fragment.
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentById(R.id.mainActivityContainer)!!
        assertTrue(tab is SettingsListFragment)

        val rows = settingRows(tab.view!!)
        assertEquals(descriptions, rows.map { rowText(it) })
        rows[5].performClick()
        assertEquals(SettingModel("account", "Account"),
                shadowOf(main).nextStartedActivity.getParcelableExtra<SettingModel>(ARG_SETTING_MODEL))
    }

    @Test
    fun showcaseValidateButtonOpensThePrintSubscriptionSetting() {
        Device.boot()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // findVisible requires the button to be shown, not merely present in the hierarchy, so the
        // wait ends only once the showcase displays it.
        Device.waitFor { findVisible(main.window.decorView, R.id.validatePrintSubscriptionButton) != null }
        findVisible(main.window.decorView, R.id.validatePrintSubscriptionButton)!!.performClick()
        val listIntent = shadowOf(main).nextStartedActivity
        assertEquals("print_validation", listIntent.getStringExtra(SettingListActivity.EXTRAS_INITIAL_MENU_OPTION))

        val listController = Robolectric.buildActivity(SettingListActivity::class.java, listIntent).setup()
        // No row is tapped here: the list, started with the print_validation extra, must start the
        // detail on its own as it is created.
        val detail = Robolectric.buildActivity(SettingDetailActivity::class.java, shadowOf(listController.get()).nextStartedActivity).setup()
        assertEquals("Print subscription", detail.get().supportActionBar!!.title)
        assertTrue(detail.settingView() is PrintValidationView)
        // A list recreated with its state, as after a rotation, doesn't open the setting again.
        assertNull(shadowOf(listController.recreate().get()).nextStartedActivity)
    }

    @Test
    fun accountHelpAndAboutShowTheirContent() {
        Device.boot()
        Device.settle()
        assertEquals("9.2.51", openSetting("Account").settingView()
                .findViewById<TextView>(R.id.aboutVersionTextView)!!.text.toString())

        val help = openSetting("Help").settingView() as WebView
        assertEquals(HelpPageManager.getHelpUrl(AppPropertiesManager.helpName), shadowOf(help).lastLoadedUrl)
        Device.waitFor { File(shadowOf(help).lastLoadedUrl.removePrefix("file://")).exists() }

        val about = openSetting("About")
        assertEquals("file:///android_asset/homeScreen/index.html", shadowOf(about.settingView() as WebView).lastLoadedUrl)
        // The cast requires a plain ColorDrawable behind the detail container, holding the splash
        // screen background colour.
        assertEquals(ContextCompat.getColor(app, R.color.splashscreen_background_color),
                (about.get().findViewById<NestedScrollView>(R.id.setting_detail_container)!!.background as ColorDrawable).color)
    }

    @Test
    fun webViewActivityShowsItsUrlAndCloses() {
        Device.boot()
        val activity = Robolectric.buildActivity(WebViewActivity::class.java,
                Intent(app, WebViewActivity::class.java).putExtra("url", "http://news.example/")).setup().get()
        // The page fragment is found by its tag, and its view is itself the WebView.
        val page = activity.supportFragmentManager.findFragmentByTag("wvf")!!.view as WebView
        assertEquals("http://news.example/", shadowOf(page).lastLoadedUrl)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    /**
     * Depth-first search for the first shown Button with this id, returning null when none
     * matches. isShown is false when the view or any ancestor is hidden, so a hidden subtree is
     * skipped as a whole.
     */
    private fun findVisible(view: View, id: Int): Button? {
        if (!view.isShown) return null
        if (view.id == id && view is Button) return view
        if (view is android.view.ViewGroup) (0 until view.childCount).forEach { i -> findVisible(view.getChildAt(i), id)?.let { return it } }
        return null
    }
}
