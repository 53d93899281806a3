/*
 * Tests automatic downloading from the first-run question, through the settings switches, the
 * hourly alarm and its receiver and the wake lock, to the checks that decide whether the newest
 * publication is queued. StorefrontPrefs values carry over between tests, so each test that turns
 * auto download on turns it off at its end and stops the downloads it caused. The network type is
 * set on the connectivity shadow. The server's request log shows whether the newest publication
 * was asked for.
 */
package com.example.breton.publicationxmlparser.autodownload

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.widget.CompoundButton
import com.example.breton.publicationxmlparser.MainActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.settings.openSetting
import com.example.breton.publicationxmlparser.settings.settingView
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.standin.Device
import com.example.breton.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AutoDownloadTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * These are getters, so each use reads the current application and its current alarm list
     * rather than values captured once.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /**
     * Tests compare this count with one taken after start-up has settled, not with zero.
     */
    private fun mostRecentRequests(server: StandInServer = Device.server) =
            server.requests.count { it.contains("get_most_recent_pub.php") }

    /**
     * Null when no downloader for that guid is in the manager's list.
     */
    private fun downloading(guid: String) = PublicationDownloadManager.publicationDownloaders.firstOrNull { it.entity.guid == guid }

    /**
     * Makes a connected network of the given type the active one, so both the Wi-Fi case and the
     * mobile-data rule can be exercised.
     */
    private fun onNetwork(type: Int) = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED))

    /**
     * Does nothing when no download for the guid is running.
     */
    private fun stopDownloading(guid: String) = downloading(guid)?.let { PublicationDownloadManager.stopDownloadFor(it.entity) }

    @Test
    fun firstRunQuestionStoresTheAnswer() {
        Device.boot()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog fragment is found by its tag, and the looper was idled first so that the
        // dialog has been shown.
        val question = (main.supportFragmentManager.findFragmentByTag("autoDownloadDialog") as DialogFragment).dialog as AlertDialog
        assertEquals(app.getString(R.string.autoDownloadDialog_message), shadowOf(question).message)

        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(StorefrontPrefs.allowAutoDownload)
        assertTrue(StorefrontPrefs.didAskAboutAutoDownload)
        // Reset so the value does not leak into later tests. didAskAboutAutoDownload stays true,
        // which is why the second MainActivity shows no question.
        StorefrontPrefs.allowAutoDownload = false

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(again.supportFragmentManager.findFragmentByTag("autoDownloadDialog"))
    }

    @Test
    fun switchesStoreTheirValuesAndSetOrCancelTheHourlyAlarm() {
        Device.boot()
        val view = openSetting("Auto download").settingView()
        val autoDownload = view.findViewById<CompoundButton>(R.id.autoDownloadSwitch)!!
        val onMobile = view.findViewById<CompoundButton>(R.id.autoDownloadMobileSwitch)!!
        assertFalse(autoDownload.isChecked)

        autoDownload.performClick()
        assertTrue(StorefrontPrefs.allowAutoDownload)
        // Turning the switch on schedules exactly one RTC wake-up alarm repeating every 3,600,000
        // ms, which is one hour. Turning it off cancels the alarm and leaves the list empty.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.single().type)
        assertEquals(60 * 60 * 1000L, alarms.single().interval)

        autoDownload.performClick()
        assertFalse(StorefrontPrefs.allowAutoDownload)
        assertTrue(alarms.isEmpty())

        autoDownload.performClick()
        assertEquals(1, alarms.size)

        // The mobile switch stores its own value, and the last click turns auto download off again
        // so no alarm is left behind.
        onMobile.performClick()
        assertTrue(StorefrontPrefs.allowAutoDownloadOnMobile)
        autoDownload.performClick()
    }

    @Test
    fun alarmRunsTheReceiverWhichQueuesTheNewestPublication() {
        Device.boot()
        Device.settle()
        // Stops any download that start-up began, so the later downloading() check can only see
        // one started by the alarm.
        stopDownloading("sample-ltr-0001")
        onNetwork(ConnectivityManager.TYPE_WIFI)
        StorefrontPrefs.allowAutoDownload = true
        AutoDownloadAlarm().setAlarm(app)
        val alarm = alarms.single()

        // Since Android 8 an app that targets API 26 or higher gets in its manifest receivers only
        // the broadcasts that name its package or a component.
        val broadcast = shadowOf(alarm.operation!!).savedIntent
        assertTrue(broadcast.`package` == app.packageName || broadcast.component != null)
        // Sending the pending intent does what the alarm would do when it fires. The receiver must
        // then queue the sample publication and record id 101 in autoDownloadedPubs.
        alarm.operation!!.send()

        Device.waitFor { downloading("sample-ltr-0001") != null && StorefrontPrefs.autoDownloadedPubs == setOf("101") }
        stopDownloading("sample-ltr-0001")
        StorefrontPrefs.allowAutoDownload = false
    }

    @Test
    fun alarmHoldsItsWakeLockUntilTheCheckEnds() {
        Device.boot()
        onNetwork(ConnectivityManager.TYPE_WIFI)
        StorefrontPrefs.allowAutoDownload = true
        // A server that never answers keeps the check waiting for the newest publication.
        val silent = ServerSocket(0)
        // Requests go through this proxy port, so they reach the silent socket and hang. The
        // finally block points the port back at Device.server.
        System.setProperty("http.proxyPort", silent.localPort.toString())
        try {
            AutoDownloadAlarm().onReceive(app, Intent(ACTION_AUTO_DOWNLOAD))
            val lock = ShadowPowerManager.getLatestWakeLock()!!
            // The lock must be held while the request is still hanging.
            assertTrue(lock.isHeld)
            // Closing the socket ends the request, so the check can finish and release the lock.
            silent.close()
            Device.waitFor { !lock.isHeld }
        } finally {
            silent.close()
            System.setProperty("http.proxyPort", Device.server.port.toString())
        }
        StorefrontPrefs.allowAutoDownload = false
    }

    @Test
    fun autoDownloaderConditions() {
        Device.boot()
        Device.settle()
        stopDownloading("sample-ltr-0001")
        val asked = mostRecentRequests()

        // Switched off: the server is not even asked.
        AutoDownloader.check()
        Device.settle()
        // An unchanged count means no request for the newest publication was made.
        assertEquals(asked, mostRecentRequests())

        // On mobile data without the mobile switch: not asked either.
        StorefrontPrefs.allowAutoDownload = true
        onNetwork(ConnectivityManager.TYPE_MOBILE)
        AutoDownloader.check()
        Device.settle()
        assertEquals(asked, mostRecentRequests())

        // Already on disk: asked, not queued.
        StorefrontPrefs.allowAutoDownloadOnMobile = true
        // A folder with an index.xml counts as on disk, so the newest publication is looked up but
        // not queued.
        val onDisk = File(Util.getPublicationDirectory(app), "sample-ltr-0001")
        File(onDisk, "index.xml").apply { parentFile!!.mkdirs() }.writeText("<publication/>")
        AutoDownloader.check()
        // One request more than before shows that the check reached the server.
        Device.waitFor { mostRecentRequests() == asked + 1 }
        Device.settle()
        assertTrue(StorefrontPrefs.autoDownloadedPubs.isEmpty())
        onDisk.deleteRecursively()

        // Queued once: a later check leaves it alone.
        AutoDownloader.check()
        Device.waitFor { downloading("sample-ltr-0001") != null && StorefrontPrefs.autoDownloadedPubs == setOf("101") }
        stopDownloading("sample-ltr-0001")
        Device.settle()
        // Deleted again so the last check cannot skip the publication for being on disk. Only its
        // record in autoDownloadedPubs then keeps it from being queued.
        onDisk.deleteRecursively()
        AutoDownloader.check()
        // The count is asked + 3 because the on-disk check, the queuing check and this check each
        // made one request.
        Device.waitFor { mostRecentRequests() == asked + 3 }
        Device.settle()
        assertNull(downloading("sample-ltr-0001"))

        // A premium newest publication: not queued without a print subscription, queued within one.
        File(folder.root, "catalogue.xml").writeText("""<publist><publication id="901" name="Premium Daily"
                guid="premium-0901" premium="1" aspid="" date="2025-12-01 06:00:00"
                url="http://content.example/zen-cart/pubs/premium-0901/manifest.xml"/></publist>""")
        // A second server whose catalogue's newest publication is premium. The finally block
        // points the proxy host and port back at Device.server.
        val premiumServer = StandInServer.start(folder.root)
        try {
            AutoDownloader.check()
            // This server's count starts at zero, so 1 means this check has run against it.
            Device.waitFor { mostRecentRequests(premiumServer) == 1 }
            Device.settle()
            assertFalse(StorefrontPrefs.autoDownloadedPubs.contains("901"))

            StorefrontPrefs.printValidationStatus = true
            // A valid print subscription whose range covers the publication's date lets the
            // premium issue be queued.
            StorefrontPrefs.printValidationSubscriptionStart = "2025-01-01 06:00:00"
            StorefrontPrefs.printValidationSubscriptionEnd = "2099-12-31 06:00:00"
            AutoDownloader.check()
            // The main looper is left alone, so the queued download does not start.
            val end = System.currentTimeMillis() + 20000
            // Polls every 50 ms for at most 20,000 ms, and the assertion fails the test once that
            // deadline has passed.
            while (!StorefrontPrefs.autoDownloadedPubs.contains("901")) {
                assertTrue(System.currentTimeMillis() < end)
                Thread.sleep(50)
            }
        } finally {
            premiumServer.stop()
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", Device.server.port.toString())
        }
        StorefrontPrefs.allowAutoDownload = false
    }
}
