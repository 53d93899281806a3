/*
 * Drives MainActivity end to end under Robolectric. It covers the start-up fetch of properties,
 * markup icons and help, the bottom tabs and their back behaviour, and the toolbar menu's screens.
 * It also covers pushed notifications, a stored pushed URL, showcase ad broadcasts and the
 * notification channel. Every test starts with the same boot, build, settle order, and each action
 * is followed by Device.settle before results are read. The helpers read the selected tab, the
 * fragment in the container and a WebView inside that fragment, so assertions check what is shown
 * on screen.
 */
package com.example.breton.publicationxmlparser

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.LocalBroadcastManager
import android.webkit.WebView
import com.example.breton.publicationxmlparser.bookshelf.BookshelfActivity
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.config.HelpPageManager
import com.example.breton.publicationxmlparser.config.MarkupImageManager
import com.example.breton.publicationxmlparser.download.DownloadsActivity
import com.example.breton.publicationxmlparser.settings.SettingListActivity
import com.example.breton.publicationxmlparser.settings.SettingsListFragment
import com.example.breton.publicationxmlparser.store.StorefrontFragment
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.viewer.markup.UrlAssetViewActivity
import com.example.breton.standin.Device
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainScreenTest {

    /**
     * The order matters: boot first, then build and set up the activity, then settle, so that a
     * test begins only after the activity's start-up work has been allowed to run.
     */
    private fun launchMain(): MainActivity {
        Device.boot()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.settle()
        return main
    }

    private fun MainActivity.navigation() = findViewById<BottomNavigationView>(R.id.mainNavigation)!!
    private fun MainActivity.shownFragment() = supportFragmentManager.findFragmentById(R.id.mainActivityContainer)
    /**
     * Each !! throws when no fragment, view or WebView with that id is shown, so the test fails at
     * the lookup rather than at a later, less clear assertion.
     */
    private fun MainActivity.webView(id: Int) = shownFragment()!!.view!!.findViewById<WebView>(id)!!

    @Test
    fun appStartFetchesPropertiesMarkupIconsAndHelp() {
        launchMain()
        assertEquals("http://news.example/", AppPropertiesManager.portalUrl)
        // The help file name checked here is also the one later tests pass to
        // HelpPageManager.getHelpUrl.
        assertEquals("help_us.zip", AppPropertiesManager.helpName)
        // The help page and the icon appear after launchMain returns, so waitFor polls for them
        // instead of asserting at once.
        Device.waitFor { HelpPageManager.helpPageExists(AppPropertiesManager.helpName) }
        val icon = MarkupImageManager.markupImages.values.first()
        Device.waitFor { icon.exists() }
        // The icon must be written to the markup-imageUrls folder under the cache directory and
        // nowhere else.
        assertEquals(File(RuntimeEnvironment.getApplication().cacheDir, "markup-imageUrls"), icon.parentFile)
    }

    @Test
    fun bottomTabsShowTheirScreensAndBackReturnsToTheStore() {
        val main = launchMain()
        assertTrue(main.shownFragment() is StorefrontFragment)
        // Setting selectedItemId acts like a tap on the tab, and each switch is settled before the
        // new fragment is checked.
        main.navigation().selectedItemId = R.id.menu_settings
        Device.settle()
        assertTrue(main.shownFragment() is SettingsListFragment)
        main.navigation().selectedItemId = R.id.menu_about
        Device.settle()
        // About loads a page bundled in the assets, while help below loads the URL built from the
        // downloaded help file's name.
        assertEquals("file:///android_asset/homeScreen/index.html", shadowOf(main.webView(R.id.aboutWebView)).lastLoadedUrl)
        main.navigation().selectedItemId = R.id.menu_help
        Device.settle()
        assertEquals(HelpPageManager.getHelpUrl("help_us.zip"), shadowOf(main.webView(R.id.helpWebView)).lastLoadedUrl)

        // From the help tab, a single back press returns straight to the store tab rather than
        // stepping back through the tabs visited before.
        main.onBackPressed()
        Device.settle()
        assertEquals(R.id.menu_store, main.navigation().selectedItemId)
        assertTrue(main.shownFragment() is StorefrontFragment)
    }

    @Test
    fun portalOpensThePortalUrlAndBackWalksItsHistory() {
        val main = launchMain()
        main.navigation().selectedItemId = R.id.menu_portal
        Device.settle()
        val portal = shadowOf(main.webView(R.id.portalWebview))
        assertEquals("http://news.example/", portal.lastLoadedUrl)

        // While the WebView has history, back is handed to it: exactly one goBack, and the
        // activity stays open.
        portal.setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, portal.goBackInvocations)
        assertFalse(main.isFinishing)

        // Without history, back leaves the portal for the store tab and marks store as checked in
        // the menu. A further back press on the store still leaves the storefront shown.
        portal.setCanGoBack(false)
        main.onBackPressed()
        Device.settle()
        assertEquals(R.id.menu_store, main.navigation().selectedItemId)
        assertTrue(main.navigation().menu.findItem(R.id.menu_store).isChecked)
        assertTrue(main.shownFragment() is StorefrontFragment)
        main.onBackPressed()
        Device.settle()
        assertTrue(main.shownFragment() is StorefrontFragment)
    }

    @Test
    fun toolbarMenuOpensItsScreens() {
        val main = launchMain()
        val app = RuntimeEnvironment.getApplication()
        // About and help both open the same URL viewer activity, so only help's intent is checked
        // for its url extra.
        val expected = mapOf(R.id.menu_settings to SettingListActivity::class.java,
                R.id.menu_bookshelf to BookshelfActivity::class.java,
                R.id.menu_downloads to DownloadsActivity::class.java,
                R.id.menu_about to UrlAssetViewActivity::class.java,
                R.id.menu_help to UrlAssetViewActivity::class.java)
        for ((item, screen) in expected) {
            assertTrue(shadowOf(main).clickMenuItem(item))
            // nextStartedActivity removes the intent from the queue, so each pass of the loop
            // reads the intent of its own click.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            if (item == R.id.menu_help) assertEquals(HelpPageManager.getHelpUrl("help_us.zip"), started.getStringExtra("url"))
        }
    }

    @Test
    fun pushedUrlShowsTheDialogAndGoesToThePortal() {
        val main = launchMain()
        val shownBefore = ShadowAlertDialog.getLatestAlertDialog()
        // A notification whose data has no urlSuffix shows no dialog, so the latest dialog is
        // still the one from before.
        OneSignal.deliver("No link in this one", JSONObject())
        Device.settle()
        assertSame(shownBefore, ShadowAlertDialog.getLatestAlertDialog())

        // With a urlSuffix, the notification text becomes the dialog's message, and the suffix is
        // appended to a fixed link prefix that the portal then loads.
        OneSignal.deliver("Read the new issue", JSONObject().put("urlSuffix", "abc123"))
        Device.settle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Read the new issue", shadowOf(dialog).message)
        val notifications = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Both delivered notifications are posted, the one without a link and the one with it, and
        // pressing the dialog's positive button clears both.
        assertEquals(2, notifications.allNotifications.size)

        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Device.settle()
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(R.id.menu_portal, main.navigation().selectedItemId)
        assertEquals("http://goo.gl/abc123", shadowOf(main.webView(R.id.portalWebview)).lastLoadedUrl)
    }

    @Test
    fun storedPushedUrlOpensInThePortalOnCreate() {
        Device.boot()
        // A pushed URL stored before MainActivity is created opens in the portal at creation, and
        // afterwards the stored value is reset to an empty string.
        StorefrontPrefs.pushedURL = "http://goo.gl/stored"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.settle()
        assertEquals("http://goo.gl/stored", shadowOf(main.webView(R.id.portalWebview)).lastLoadedUrl)
        assertEquals("", StorefrontPrefs.pushedURL)
    }

    @Test
    fun showcaseAdClickOpensItsUrl() {
        val main = launchMain()
        // A local broadcast carrying a url extra must turn into an ACTION_VIEW intent whose data
        // is that URL.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("SHOWCASE_AD_CLICKED").putExtra("url", "http://publisher.example/ad"))
        Device.settle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://publisher.example/ad", started.dataString)
    }

    @Test
    fun notificationChannelIsCreated() {
        val main = launchMain()
        val manager = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id is read from a string resource, so this check follows any change to that
        // resource.
        assertNotNull(manager.getNotificationChannel(main.getString(R.string.notification_mainChannel_ID)))
    }
}
