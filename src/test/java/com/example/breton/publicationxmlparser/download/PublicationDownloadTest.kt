/*
 * Drives whole downloads through the app's own calls and screens under Robolectric. It covers the
 * detail screen's Download button, auto-open of the viewer, pausing and resuming on the downloads
 * screen, resuming an interrupted download at app start, a dropped connection, and a pause and
 * resume while a group is in flight. record captures local broadcasts and filters out late ones
 * from earlier tests in this JVM. frames and Device.settle run the queued main-looper work. Every
 * test boots through DownloadSteps, and the @After hook stops every download, because the download
 * manager is a singleton that outlives each test.
 */
package com.example.breton.publicationxmlparser.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.example.breton.publicationxmlparser.App
import com.example.breton.publicationxmlparser.MainActivity
import com.example.breton.publicationxmlparser.Messages
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.download.DownloadSteps.catalogueEntity
import com.example.breton.publicationxmlparser.download.DownloadSteps.downloadFolder
import com.example.breton.publicationxmlparser.download.DownloadSteps.downloaderFor
import com.example.breton.publicationxmlparser.download.DownloadSteps.publicationFolder
import com.example.breton.publicationxmlparser.download.DownloadSteps.waitUntilUnzipped
import com.example.breton.publicationxmlparser.settings.upIntentOf
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.pubdetail.PubDetailActivity
import com.example.breton.publicationxmlparser.store.pubdetail.PubDetailRepository
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.viewer.PublicationViewerActivity
import com.example.breton.publicationxmlparser.viewer.PublicationViewerModel
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PublicationDownloadTest {

    /**
     * Runs after each test, so a download left running does not show up in the next test's list.
     */
    @After
    fun stopDownloads() = DownloadSteps.stopEveryDownload()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Boots first, then builds MainActivity through its whole lifecycle and runs the work it
     * queued.
     */
    private fun launchMain(): MainActivity {
        DownloadSteps.boot()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.settle()
        return main
    }

    /**
     * Collects what each local broadcast of the action carries when it is received, leaving out
     * the null readings (late broadcasts of other tests in this JVM).
     */
    private fun <T> record(action: String, read: (Intent) -> T?): List<T> {
        // The receiver fills this same list on the main looper, and the list keeps growing after
        // it is returned. Callers read it only once the looper has run.
        val seen = mutableListOf<T>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            // A null reading is dropped rather than recorded.
            override fun onReceive(context: Context, intent: Intent) { read(intent)?.let { seen.add(it) } }
        }, IntentFilter(action))
        return seen
    }

    /**
     * Keeps only the jpegFile paths inside this guid's publication folder; pages rendered for any
     * other publication read as null.
     */
    private fun renderedPagesOf(guid: String) = record(Messages.SINGLE_PAGE_RENDERED) {
        it.getStringExtra("jpegFile")!!.takeIf { path -> path.startsWith(publicationFolder(guid).absolutePath) }
    }

    /**
     * Runs the main-looper tasks that fall due within the next 200 ms of simulated time.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    @Test
    fun downloadFromTheDetailButtonEndsReadyToView() {
        launchMain()
        // With auto-open off, a finished download must not start the viewer; this is checked after
        // the download.
        StorefrontPrefs.allowAutoOpen = false
        val rendered = renderedPagesOf("sample-ltr-0001")
        // The pub extra is the catalogue ID of the publication the screen shows.
        val detail = Robolectric.buildActivity(PubDetailActivity::class.java,
                Intent(app, PubDetailActivity::class.java).putExtra("pub", 101)).setup().get()
        Device.settle()
        val shown = detail.publication!!
        val percents = record(Messages.PUBLICATION_UPDATED) {
            // The === check keeps only updates about the very object this screen shows. Copies of
            // the same entity, or other entities, read as null.
            it.getParcelableExtra<MiradoEntity>("miradoEntity")!!.takeIf { entity -> entity === shown }?.percentDownloaded
        }
        val button = detail.findViewById<Button>(R.id.pubDetailActionButton)!!
        assertEquals("Download", button.text.toString())

        button.performClick()
        // The button switching from Download to Read marks the end of the download.
        Device.waitFor { button.text.toString() == "Read" }
        Device.settle()
        assertEquals(null, shadowOf(app).nextStartedActivity) // auto-open is off

        val folder = publicationFolder("sample-ltr-0001")
        assertTrue(File(folder, "index.xml").exists())
        assertTrue(File(folder, "p6/page6.pdf").exists())
        assertTrue(File(folder, "video/inline.mp4").exists())
        // pub.props in the publication folder is expected to record entity ID 101.
        assertEquals(101, MiradoEntity(File(folder, "pub.props")).id)
        // A finished download is expected to leave no download folder behind.
        assertFalse(downloadFolder("sample-ltr-0001").exists())
        // The percentages must never go down, for example 20, 60, 100.
        assertEquals(percents.sorted(), percents)
        // At least one update must fall between 1 and 99.
        assertTrue(percents.any { it in 1..99 })
        // The last update must be 100.
        assertEquals(100, percents.last())
        // Each of pages 1 to 6 is expected to be rendered once to its HIRES jpeg, for example
        // p3/page3_HIRES.jpg.
        assertEquals((1..6).map { File(folder, "p$it/page${it}_HIRES.jpg").absolutePath }.toSet(), rendered.toSet())
    }

    @Test
    fun finishedDownloadOpensTheViewerWhenAutoOpenIsOn() {
        DownloadSteps.boot()
        // Syncs the catalogue and reads entity 103, as the store tab does.
        val entity = catalogueEntity(103)
        StorefrontPrefs.allowAutoOpen = true
        // With the viewer's publication cleared, the viewer counts as closed, and auto-open is
        // expected to start it.
        PublicationViewerModel.publication = null // the viewer is closed

        DownloadSteps.download(entity)

        // The viewer intent must carry the publication folder, the guid and the entity's name.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PublicationViewerActivity::class.java.name, started.component!!.className)
        assertEquals(publicationFolder("sample-versions-0003").toString(), started.getStringExtra("pubDir"))
        assertEquals("sample-versions-0003", started.getStringExtra("pubGuid"))
        assertEquals(entity.name, started.getStringExtra("pubName"))
    }

    @Test
    fun downloadsScreenPausesResumesAndOpensAFinishedDownload() {
        val main = launchMain()
        StorefrontPrefs.allowAutoOpen = false
        val entity = catalogueEntity(101)
        val guid = "sample-ltr-0001"
        // A download paused after its first group.
        PublicationDownloadManager.addDownloadFor(entity, false, false, false)
        // Waits without running the main looper, so the header group's finished broadcast is still
        // queued when the pause arrives.
        waitUntilUnzipped(guid, "index.xml")
        PublicationDownloadManager.pauseDownloadFor(downloaderFor(entity))
        // Runs the queued main-looper work; the downloads menu item is expected to be visible
        // while a download is listed.
        frames()
        assertTrue(main.findViewById<Toolbar>(R.id.mainToolbar)!!.menu.findItem(R.id.menu_downloads).isVisible)

        shadowOf(main).clickMenuItem(R.id.menu_downloads)
        // The downloads screen is built from the intent the menu click recorded.
        val screen = Robolectric.buildActivity(DownloadsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val downloads = screen.get()
        frames()
        val list = downloads.findViewById<RecyclerView>(R.id.downloadsRecyclerView)!!
        fun row() = list.getChildAt(0)!!
        fun button() = row().findViewById<ImageButton>(R.id.startStopDownloadButton)!!
        fun percent() = row().findViewById<TextView>(R.id.percentageCompleteTextView)!!.text.toString()
        assertEquals(entity.name, row().findViewById<TextView>(R.id.storeItemPubNameView)!!.text.toString())
        // The play icon shows that the download is paused.
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(button().drawable).createdFromResId)
        // The cover is dimmed to alpha 127 while the publication is not ready; it is expected to
        // be 255 once ready.
        assertEquals(127, row().findViewById<ImageView>(R.id.storeItemImageView)!!.imageAlpha)
        // Kept as text such as "40%" and compared as a number later.
        val pausedAt = percent()
        row().performClick() // not ready yet: nothing opens
        assertEquals(null, shadowOf(downloads).nextStartedActivity)

        // Resume, then pause again while the page group is in flight: it stops before the media group.
        button().performClick()
        waitUntilUnzipped(guid, "p6/page6_HIRES.jpg")
        // Pauses while the page group is unzipped but its finished broadcast has not yet been
        // handled on the main looper.
        button().performClick()
        Device.settle()
        frames()
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(button().drawable).createdFromResId)
        // The suffix is removed before comparing, so "40%" becomes 40; the percentage must have
        // grown since the first pause.
        assertTrue(percent().removeSuffix("%").toInt() > pausedAt.removeSuffix("%").toInt())
        assertFalse(entity.isReadyToView)
        // No video folder exists, so the media group was not started.
        assertFalse(File(publicationFolder(guid), "video").exists())

        // The last resume is expected to finish the download.
        button().performClick()
        Device.waitFor { entity.isReadyToView }
        Device.settle()
        frames()
        assertEquals("100%", percent())
        assertEquals(255, row().findViewById<ImageView>(R.id.storeItemImageView)!!.imageAlpha)
        assertTrue(File(publicationFolder(guid), "video/inline.mp4").exists())

        // A ready row opens the detail screen with catalogue ID 101.
        row().performClick()
        val detail = shadowOf(downloads).nextStartedActivity
        assertEquals(PubDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(101, detail.getIntExtra("pub", 0))

        // upIntentOf returns the intent started by pressing the home button.
        val up = upIntentOf { shadowOf(downloads).clickMenuItem(android.R.id.home) }
        assertEquals(MainActivity::class.java.name, up!!.component!!.className)

        // Back on the main screen, its downloads item still follows the list.
        screen.pause().stop().destroy()
        // Stopping the only download empties the list, so the main screen's menu item is expected
        // to be hidden.
        PublicationDownloadManager.stopDownloadFor(entity)
        frames()
        assertFalse(main.findViewById<Toolbar>(R.id.mainToolbar)!!.menu.findItem(R.id.menu_downloads).isVisible)
    }

    @Test
    fun unfinishedDownloadResumesAtAppStart() {
        DownloadSteps.boot()
        // Entity 102, a different publication from the other tests.
        val entity = catalogueEntity(102)
        // What a run that ended mid-download leaves: the downloader's pub.props in the downloads folder.
        PublicationDownloader(app, entity, Util.getPublicationDirectory(app), Util.getDownloadsDirectory(app), isAutoDownload = false)
        // The downloader is only constructed, never started, so the pub.props file it writes is
        // all that is on disk.
        assertTrue(File(downloadFolder("sample-rtl-0002"), "pub.props").exists())

        (app as App).onCreate() // the next start of the app

        // A finished download leaves no download folder behind.
        Device.waitFor { !downloadFolder("sample-rtl-0002").exists() }
        // Runs the work queued by the resumed download before its files are checked.
        Device.settle()
        assertTrue(File(publicationFolder("sample-rtl-0002"), "index.xml").exists())
        assertTrue(File(publicationFolder("sample-rtl-0002"), "p1/page1.pdf").exists())
    }

    @Test
    fun aChunkThatFailsPausesTheDownloadAndAResumeFinishesIt() {
        DownloadSteps.boot()
        StorefrontPrefs.allowAutoOpen = false
        val entity = catalogueEntity(102)
        PublicationDownloadManager.addDownloadFor(entity, false, false, false)
        waitUntilUnzipped("sample-rtl-0002", "index.xml")
        // The connection drops before the page group: every request is cut off unanswered.
        val dropping = ServerSocket(0)
        // Each connection is accepted and closed at once, so every request gets no response.
        // runCatching absorbs the error from accept once the socket is closed, and the daemon flag
        // lets the JVM exit without waiting for this thread.
        thread(isDaemon = true) { while (!dropping.isClosed) runCatching { dropping.accept().close() } }
        // Points the HTTP proxy port at the dropping socket; the finally block restores the port
        // of Device.server even if the wait fails.
        System.setProperty("http.proxyPort", dropping.localPort.toString())
        try {
            // A failed chunk is expected to pause the downloader rather than end it.
            Device.waitFor { downloaderFor(entity).paused }
        } finally {
            dropping.close()
            System.setProperty("http.proxyPort", Device.server.port.toString())
        }
        assertFalse(entity.isReadyToView)
        // The page group never arrived, so its first PDF is absent.
        assertFalse(File(publicationFolder("sample-rtl-0002"), "p1/page1.pdf").exists())

        // Resuming with the connection restored is expected to fetch the rest of the publication.
        PublicationDownloadManager.resumeDownloadFor(downloaderFor(entity))
        Device.waitFor { entity.isReadyToView }
        Device.settle()
        assertTrue(File(publicationFolder("sample-rtl-0002"), "p1/page1.pdf").exists())
    }

    @Test
    fun resumingWhileAGroupIsInFlightSkipsNoGroup() {
        DownloadSteps.boot()
        StorefrontPrefs.allowAutoOpen = false
        val entity = catalogueEntity(102)
        val rendered = renderedPagesOf("sample-rtl-0002")
        val died = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Download threads that throw are recorded here instead of ending the test run; the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> died.add(e) }
        try {
            // The request count before the download starts, so only this download's requests are
            // counted later.
            val before = Device.server.requests.size
            PublicationDownloadManager.addDownloadFor(entity, false, false, false)
            waitUntilUnzipped("sample-rtl-0002", "index.xml")
            val downloader = downloaderFor(entity)
            PublicationDownloadManager.pauseDownloadFor(downloader)
            // Pause and resume come back to back while the header group's finished broadcast is
            // still queued, so the downloader still has that group in flight.
            PublicationDownloadManager.resumeDownloadFor(downloader)

            Device.waitFor { entity.isReadyToView }
            Device.settle()

            // Every page of the page group reached the renderer, and no download thread died.
            val pages = File("stubs/content/publications/sample-rtl-0002").walk().filter { it.name.endsWith(".pdf") }
                    .map { File(publicationFolder("sample-rtl-0002"), it.parentFile.name + "/" + it.nameWithoutExtension + "_HIRES.jpg").absolutePath }
            assertEquals(pages.toSet(), rendered.toSet())
            assertEquals(listOf<Throwable>(), died)
            val chunks = Device.server.requests.drop(before).filter { it.contains("/sample-rtl-0002/") && it.endsWith(".dat") }
            // The list equals its distinct version only when no chunk of this publication was
            // requested twice.
            assertEquals(chunks.distinct(), chunks)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
