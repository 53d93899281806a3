/*
 * Runs the app's main screen: a bottom navigation bar whose items swap fragments into one
 * container, and a toolbar whose menu and visibility follow the selected tab. onCreate sets up
 * subscription validation, the notification channel, the starting tab and local broadcast
 * receivers. The receivers and listener callbacks lead into selectFragment, setupDatePickerView or
 * visitURL, which all read or change the shared selectedItem and selectedFragment. A pushed URL
 * arrives as a broadcast and is offered in a dialog. Once confirmed, it opens in the portal tab or
 * in a separate viewer, depending on a build flag.
 */
package com.example.breton.publicationxmlparser

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.example.breton.publicationxmlparser.autodownload.AutoDownloadConfirmDialog
import com.example.breton.publicationxmlparser.bookshelf.BookshelfActivity
import com.example.breton.publicationxmlparser.bookshelf.BookshelfFragment
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.config.HelpPageManager
import com.example.breton.publicationxmlparser.download.DownloadListChangeListener
import com.example.breton.publicationxmlparser.download.DownloadsActivity
import com.example.breton.publicationxmlparser.download.DownloadsFragment
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.printvalidation.ExternalSubscriptionValidator
import com.example.breton.publicationxmlparser.settings.SettingListActivity
import com.example.breton.publicationxmlparser.settings.SettingsListFragment
import com.example.breton.publicationxmlparser.store.OnFilteredEntitiesUpdatedListener
import com.example.breton.publicationxmlparser.store.StorefrontFragment
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.viewer.markup.UrlAssetViewActivity

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), DownloadListChangeListener, OnFilteredEntitiesUpdatedListener {
    // Kept so that a newer push broadcast can dismiss the dialog still on screen before it shows
    // its own.
    internal var pushURLAlertDialog: AlertDialog? = null

    // The fragment that selectFragment last placed in the container. The back, push and
    // date-picker paths cast it to PortalFragment or StorefrontFragment, so it has to stay in step
    // with selectedItem.
    private var selectedFragment: Fragment? = null
    // Holds a menu item id, not a position. It is 0 until the first selection and is compared with
    // R.id.menu_store and R.id.menu_portal to choose the toolbar contents.
    private var selectedItem: Int = 0
    // Bundle key that lets selectedItem survive activity recreation.
    private val SELECTED_ITEM = "arg_selected_item"

    init {
        // Remembered so the companion can hand out the application context
        instance = this
    }

    // Registered only between onResume and onPause, so ad clicks are handled only while this
    // screen is in the foreground. The broadcast's "url" extra is opened by whichever app handles
    // ACTION_VIEW.
    private val showcaseAdClickedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Inside this initializer, the name intent still means the received broadcast, because
            // the new local is not in scope until its declaration ends.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(intent.getStringExtra("url"))
            }
            startActivity(intent)
        }
    }

    // Both storefront lifecycle broadcasts rerun setupDatePickerView, so the toolbar and date
    // picker are rechecked each time the storefront appears or pauses.
    private val storefrontDisplayedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setupDatePickerView()
        }
    }

    private val storefrontPausedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            setupDatePickerView()
        }
    }

    private val urlPushedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The old dialog is dismissed even when the new broadcast then turns out to lack an
            // extra and is ignored.
            pushURLAlertDialog?.dismiss()

            val urlSuffix = intent?.getStringExtra("urlSuffix") ?: return
            val pushMessage = intent?.getStringExtra("pushMessage") ?: return

            // Posting to the main looper makes sure the dialog is built on the UI thread. Because
            // it cannot be cancelled, the user must either visit the URL or clear all
            // notifications.
            Handler(Looper.getMainLooper()).post {
                pushURLAlertDialog = AlertDialog.Builder(this@MainActivity)
                        .setTitle(getString(R.string.notification_mainChannel_message_title))
                        .setMessage(pushMessage)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.push_url_goto), { _, _ -> visitURL(urlSuffix) })
                        .setNegativeButton(getString(R.string.push_url_cancel), { _, _ -> cancelAllNotifications() })
                        .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extra parameters sent with validation. It gets the single entry ovPluginCy mapped to
        // ovPluginCid only when both are non-empty.
        val bundle = hashMapOf<String, String>()
        val ovPluginUrl = "http://subscriptions.example/zen-cart/ovplugin/esm_validate.php"
        val ovPluginCy = ""
        val ovPluginCid = ""

        // The external subscription validator is only set up when a validation URL is configured
        if (ovPluginUrl.isNotEmpty()) {
            if (ovPluginCy.isNotEmpty() && ovPluginCid.isNotEmpty()) {
                bundle[ovPluginCy] = ovPluginCid
            }
            // The validator is initialised with the device id before any layout is set.
            ExternalSubscriptionValidator.init(Util.getDeviceId(this), ovPluginUrl, bundle, applicationContext)
        }

        // The channel has to exist before any notification is posted to it on Android O and later.
        setupMainNotificationChannel()
        setContentView(R.layout.activity_main)
        setSupportActionBar(mainToolbar)
        supportActionBar?.title = ""

        mainNavigation.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                selectFragment(item)
                return true
            }
        })

        // After recreation, the saved tab id is looked up again. On a first launch the first menu
        // entry is used.
        val item = if (savedInstanceState != null) {
            selectedItem = savedInstanceState.getInt(SELECTED_ITEM, 0)
            mainNavigation.menu.findItem(selectedItem)
        } else {
            mainNavigation.menu.getItem(0)
        }

        // Setting selectedItemId runs the item's action through the listener above, which is what
        // fills the fragment container.
        mainNavigation.selectedItemId = item.itemId

        // A stored pushed URL, written by visitURL, reopens in the portal tab at launch and
        // replaces the tab just selected.
        if (StorefrontPrefs.pushedURL.isNotEmpty()) {
            val item = mainNavigation.menu.findItem(R.id.menu_portal)
            selectFragment(item)
            (selectedFragment as PortalFragment).navigateTo(StorefrontPrefs.pushedURL)
        }

        // The auto-download question is shown only while the preference says the user has not yet
        // been asked.
        if (BuildConfig.IS_USING_AUTO_DOWNLOAD && !StorefrontPrefs.didAskAboutAutoDownload) {
            val autoDownloadDialog = AutoDownloadConfirmDialog()
            autoDownloadDialog.show(supportFragmentManager, "autoDownloadDialog")
        }

        // Registers this activity so that changes to the download list reach downloadListChanged
        // and refresh the toolbar.
        PublicationDownloadManager.getPublicationDownloaders().setDownloadListChangeListener(this)

        Util.handleOldStorage(this)

        // These three receivers stay registered until onDestroy, unlike the ad receiver, which
        // follows onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(storefrontDisplayedReceiver,
                IntentFilter("STOREFRONT_DISPLAYED"))
        LocalBroadcastManager.getInstance(this).registerReceiver(storefrontPausedReceiver,
                IntentFilter("STOREFRONT_PAUSED"))
        LocalBroadcastManager.getInstance(this).registerReceiver(urlPushedReceiver,
                IntentFilter("URL_PUSHED"))
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(storefrontDisplayedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(storefrontPausedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(urlPushedReceiver)
    }

    // With a null menu the method reports that no menu is shown.
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return if (menu != null) {
            menuInflater.inflate(R.menu.storefront_toolbar_menu, menu)
            super.onCreateOptionsMenu(menu)
        } else {
            false
        }
    }

    // Each call tints every icon and then decides visibility from the current tab. With the store
    // tab selected and two downloaders, both downloads and bookshelf show. On the portal tab, both
    // stay hidden. The safe call allows for menus that have no bookshelf item.
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            (0 until menu.size()).map {
                val item = menu.getItem(it)
                DrawableCompat.setTint(item.icon, ContextCompat.getColor(applicationContext, R.color.mainMenuIconColor))
            }

            menu.findItem(R.id.menu_downloads).isVisible = false
            menu.findItem(R.id.menu_bookshelf)?.isVisible = false

            if (selectedItem == R.id.menu_store) {
                menu.findItem(R.id.menu_downloads).isVisible = PublicationDownloadManager.getPublicationDownloaders().size > 0
                menu.findItem(R.id.menu_bookshelf)?.isVisible = true
            }

            return super.onPrepareOptionsMenu(menu)
        } else {
            return super.onPrepareOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId ?: return super.onOptionsItemSelected(item)

        // Home on the portal steps back through the portal's history but does not return early, so
        // the event still reaches the superclass.
        if (id == android.R.id.home && selectedFragment is PortalFragment) {
            val portalFragment = selectedFragment as PortalFragment
            portalFragment.goBack()
        } else if (id == R.id.menu_settings) {
            startActivity(Intent(this, SettingListActivity::class.java))
            return true
        } else if (id == R.id.menu_bookshelf) {
            startActivity(Intent(this, BookshelfActivity::class.java))
            return true
        } else if (id == R.id.menu_downloads) {
            startActivity(Intent(this, DownloadsActivity::class.java))
            return true
        } else if (id == R.id.menu_about) {
            val intent = Intent(this, UrlAssetViewActivity::class.java)
            // About shows an HTML page bundled in the app's assets.
            intent.putExtra("url", "file:///android_asset/homeScreen/index.html")
            startActivity(intent)
            return true
        } else if (id == R.id.menu_help) {
            // The help page address is resolved from the configured help name.
            val helpUrl = HelpPageManager.getHelpUrl(AppPropertiesManager.helpName)
            val intent = Intent(this, UrlAssetViewActivity::class.java)
            intent.putExtra("url", helpUrl)
            startActivity(intent)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(SELECTED_ITEM, selectedItem)
        super.onSaveInstanceState(outState)
    }

    // On the portal, back first walks the portal's own history. Once goBack returns false, and on
    // any other tab, back returns to the first navigation item instead of leaving.
    override fun onBackPressed() {
        if (selectedFragment is PortalFragment) {
            val portalFragment = selectedFragment as PortalFragment
            if (portalFragment.goBack()) {
                return
            }
        }
        val defaultItem = mainNavigation.menu.getItem(0)
        mainNavigation.selectedItemId = defaultItem.itemId
    }

    // Fragments are reused by tag, so returning to a tab shows the same instance. When the toolbar
    // flag is off, the toolbar is always hidden. When it is on, the toolbar is hidden only for the
    // portal.
    private fun selectFragment(item: MenuItem) {
        if (BuildConfig.IS_SHOWING_MAIN_TOOLBAR) {
            mainToolbarLogo.visibility = View.VISIBLE
            if (item.itemId == R.id.menu_portal) {
                mainToolbar.visibility = View.GONE
            } else {
                mainToolbar.visibility = View.VISIBLE
            }
        } else {
            mainToolbar.visibility = View.GONE
        }

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val fragmentTag = item.title.toString()

        // The tag is the item's title, so two items with the same title would share one fragment.
        var fragment = fragmentManager.findFragmentByTag(fragmentTag)
        if (fragment == null) {
            fragment = when (item.itemId) {
                R.id.menu_bookshelf -> BookshelfFragment.newInstance()
                R.id.menu_downloads -> DownloadsFragment.newInstance()
                R.id.menu_store -> StorefrontFragment()
                R.id.menu_settings -> SettingsListFragment.newInstance()
                R.id.menu_portal -> PortalFragment.newInstance()
                R.id.menu_about -> AboutFragment.newInstance()
                R.id.menu_help -> HelpFragment.newInstance()
                else -> null
            }
        }

        transaction.replace(R.id.mainActivityContainer, fragment, fragmentTag)
        transaction.addToBackStack(null)
        // Committing while allowing state loss lets this run from broadcasts or callbacks even
        // after the activity has saved its state.
        transaction.commitAllowingStateLoss()

        // Both fields are updated before the menu is invalidated, so onPrepareOptionsMenu sees the
        // new tab.
        selectedItem = item.itemId
        selectedFragment = fragment

        invalidateOptionsMenu()

        // Marks the matching navigation entry as checked. This matters when the selection came
        // from code, such as a push URL, rather than a tap.
        for (i in 0 until mainNavigation.menu.size()) {
            val menuItem = mainNavigation.menu.getItem(i)
            if (menuItem.itemId == selectedItem) {
                menuItem.isChecked = true
            }
        }
    }

    override fun onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
                showcaseAdClickedReceiver, IntentFilter("SHOWCASE_AD_CLICKED"))
        // Application properties are refreshed on every return to the foreground.
        AppPropertiesManager.update()
        super.onResume()
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showcaseAdClickedReceiver)
        super.onPause()
    }

    internal fun cancelAllNotifications() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes every notification this app has posted.
        notificationManager.cancelAll()
    }

    internal fun visitURL(urlSuffix: String) {
        cancelAllNotifications()
        // The suffix is appended to a fixed short-link prefix and stored, so onCreate reopens the
        // URL on the next launch as well.
        StorefrontPrefs.pushedURL = "http://goo.gl/$urlSuffix"

        // In portal mode the method switches to the portal tab if needed so the cast below holds.
        // Otherwise the URL opens in the viewer with its toolbar shown.
        if (BuildConfig.OPENS_PUSH_URL_IN_PORTAL) {
            if (selectedFragment !is PortalFragment) {
                val item = mainNavigation.menu.findItem(R.id.menu_portal)
                selectFragment(item)
            }
            (selectedFragment as PortalFragment).navigateTo(StorefrontPrefs.pushedURL)
        } else {
            val intent = Intent(this, UrlAssetViewActivity::class.java)
            intent.putExtra("url", StorefrontPrefs.pushedURL)
            intent.putExtra("showToolbar", true)
            startActivity(intent)
        }
    }

    // Off the store tab, the toolbar and picker are hidden and the listener is removed, so
    // onEntitiesUpdated stops receiving results. On the store tab, this activity listens and the
    // storefront fragment takes over the picker.
    private fun setupDatePickerView() {
        if (BuildConfig.IS_SHOWING_DATE_PICKER_IN_MAIN_TOOLBAR) {
            if (selectedItem != R.id.menu_store) {
                mainToolbar.visibility = View.GONE
                datePickerView.visibility = View.GONE
                datePickerView.removeOnFilteredEntitiesUpdatedListener()
            } else {
                mainToolbar.visibility = View.VISIBLE
                datePickerView.visibility = View.VISIBLE
                datePickerView.setOnFilteredEntitiesUpdatedListener(this)
                (selectedFragment as StorefrontFragment).setupDatePickerView(datePickerView)
            }
        }
    }

    private fun setupMainNotificationChannel() {
        // Notification channels exist only from Android O, so earlier versions return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getString(R.string.notification_mainChannel_ID)
        // An existing channel is left as it is, so later changes to its name or description
        // strings are not applied to it.
        if (manager.getNotificationChannel(channelId) == null) {
            val channelName = getString(R.string.notification_mainChannel_name)
            val channelDescription = getString(R.string.notification_mainChannel_description)
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = channelDescription
            manager.createNotificationChannel(channel)
        }
    }

    // Set in init each time an instance is constructed, so it points at the most recently created
    // activity. applicationContext() throws if no instance has been created.
    companion object {
        private var instance: MainActivity? = null

        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }

    override fun downloadListChanged() {
        // Rebuilding the menu reruns onPrepareOptionsMenu, which shows or hides the downloads item
        // by the current download count.
        invalidateOptionsMenu()
    }

    // Filter results reach the storefront only when it is the current fragment and the toolbar
    // date picker is enabled.
    override fun onEntitiesUpdated(entities: ArrayList<MiradoEntity>, container: MiradoEntity?) {

        if (selectedFragment !is StorefrontFragment) {
            return
        }

        if (BuildConfig.IS_SHOWING_DATE_PICKER_IN_MAIN_TOOLBAR) {
            val storefrontFragment = selectedFragment as StorefrontFragment
            storefrontFragment.externalOnEntitiesUpdated(entities, container)
        }
    }
}
