/*
 * Exercises the bookshelf screen opened from MainActivity's toolbar: its grid of downloaded
 * publications, opening one in the viewer, favourites mode and delete mode. Each test starts
 * MainActivity after DownloadSteps.boot with auto-open off and downloads catalogue entries. It
 * then opens the bookshelf and waits until the loading indicator is gone. Cells are found by the
 * publication name in their text view, and after a tap the main looper runs for 200 ms so the grid
 * can redraw. Downloads still running are stopped after every test.
 */
package com.example.breton.publicationxmlparser.bookshelf

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.breton.publicationxmlparser.MainActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.download.DownloadSteps
import com.example.breton.publicationxmlparser.download.DownloadSteps.catalogueEntity
import com.example.breton.publicationxmlparser.download.DownloadSteps.downloadFolder
import com.example.breton.publicationxmlparser.download.DownloadSteps.downloaderFor
import com.example.breton.publicationxmlparser.download.DownloadSteps.publicationFolder
import com.example.breton.publicationxmlparser.download.DownloadSteps.waitUntilUnzipped
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.viewer.PublicationViewPager
import com.example.breton.publicationxmlparser.viewer.PublicationViewerActivity
import com.example.breton.publicationxmlparser.viewer.SamplePublication
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BookshelfTest {

    @After
    fun stopDownloads() = DownloadSteps.stopEveryDownload()

    private lateinit var main: MainActivity

    /**
     * Runs the main looper's work scheduled within the next 200 ms, so the grid's cells are laid
     * out before they are read.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun start() {
        DownloadSteps.boot()
        // Turned off so a finished download does not open a publication by itself while the tests
        // read the activities that were started.
        StorefrontPrefs.allowAutoOpen = false
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.settle()
    }

    /** The bookshelf from the main toolbar's menu, once its grid has loaded. */
    private fun openBookshelf(): BookshelfActivity {
        shadowOf(main).clickMenuItem(R.id.menu_bookshelf)
        // The bookshelf is built from the intent that the menu click started, the same route a
        // user takes.
        val bookshelf = Robolectric.buildActivity(BookshelfActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Device.waitFor { bookshelf.findViewById<View>(R.id.bookshelfLoadingIndicator)!!.visibility == View.GONE }
        frames()
        return bookshelf
    }

    private fun BookshelfActivity.grid() = findViewById<RecyclerView>(R.id.bookshelfRecyclerView)!!
    /**
     * Reads only the children the RecyclerView has attached, which covers every cell only while
     * all of them fit on screen.
     */
    private fun BookshelfActivity.cells() = grid().let { grid -> (0 until grid.childCount).map { grid.getChildAt(it) } }
    private fun View.name() = findViewById<TextView>(R.id.storeItemPubNameView)!!.text.toString()
    /**
     * single fails when no cell, or more than one cell, carries the name.
     */
    private fun BookshelfActivity.cell(name: String) = cells().single { it.name() == name }
    private fun BookshelfActivity.menuItem(id: Int) = findViewById<Toolbar>(R.id.bookshelfToolbar)!!.menu.findItem(id)

    /** Reloads the grid after a tap, as the fragment does on its worker thread. */
    private fun BookshelfActivity.tap(view: View) {
        view.performClick()
        // settle lets the reload finish, then frames lays out the new cells.
        Device.settle()
        frames()
    }

    @Test
    fun gridShowsDownloadedPublicationsAndATapOpensTheViewer() {
        start()
        val daily = catalogueEntity(101)
        val rtl = catalogueEntity(102)
        DownloadSteps.download(daily)
        DownloadSteps.download(rtl)

        val bookshelf = openBookshelf()
        assertEquals(setOf(daily.name, rtl.name), bookshelf.cells().map { it.name() }.toSet())
        // The grid has two columns.
        assertEquals(2, (bookshelf.grid().layoutManager as GridLayoutManager).spanCount)
        assertTrue(bookshelf.menuItem(R.id.menu_item_favorite_pubs).isEnabled)

        // The second publication is tapped, so the guid and folder in the intent are checked
        // against that publication rather than the first.
        bookshelf.cell(rtl.name).performClick()
        frames()
        val viewer = shadowOf(bookshelf).nextStartedActivity
        assertEquals(PublicationViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals("sample-rtl-0002", viewer.getStringExtra("pubGuid"))
        assertEquals(publicationFolder("sample-rtl-0002").toString(), viewer.getStringExtra("pubDir"))

        // The viewer shows the pages of the publication the download made.
        val opened = Robolectric.buildActivity(PublicationViewerActivity::class.java, viewer).setup().get()
        SamplePublication.waitForPages(opened)
        assertTrue(opened.findViewById<PublicationViewPager>(R.id.viewPager)!!.adapter!!.count > 0)
        opened.closeViewer()
    }

    @Test
    fun favouritesModeTogglesAHeart() {
        start()
        val entity = catalogueEntity(103)
        // Favourites start empty, so the sets asserted below hold exactly the one guid, or none.
        StorefrontPrefs.favorites = emptySet()
        DownloadSteps.download(entity)
        val bookshelf = openBookshelf()
        fun heart() = bookshelf.cell(entity.name).findViewById<ImageView>(R.id.storeItemStatusImage)!!

        // Running the toolbar action by id enters favourites mode, which must disable the delete
        // action.
        bookshelf.menuItem(R.id.menu_item_favorite_pubs).let { bookshelf.findViewById<Toolbar>(R.id.bookshelfToolbar)!!.menu.performIdentifierAction(it.itemId, 0) }
        frames()
        assertFalse(bookshelf.menuItem(R.id.menu_item_delete_pubs).isEnabled)
        bookshelf.tap(bookshelf.cell(entity.name))
        // In this mode a tap adds the guid to favorites and shows the heart on the cell. A second
        // tap removes both.
        assertEquals(setOf("sample-versions-0003"), StorefrontPrefs.favorites)
        assertEquals(View.VISIBLE, heart().visibility)
        assertEquals(R.drawable.heart, shadowOf(heart().drawable).createdFromResId)

        bookshelf.tap(bookshelf.cell(entity.name))
        assertEquals(emptySet<String>(), StorefrontPrefs.favorites)
        assertEquals(View.GONE, heart().visibility)
    }

    @Test
    fun deleteModeDeletesAfterTheDialogAndStopsItsDownload() {
        start()
        val entity = catalogueEntity(101)
        // A download paused after its first group: index.xml puts it on the bookshelf.
        PublicationDownloadManager.addDownloadFor(entity, false, false, false)
        // Waiting for index.xml and then pausing keeps the publication on the bookshelf while its
        // download still exists.
        waitUntilUnzipped("sample-ltr-0001", "index.xml")
        PublicationDownloadManager.pauseDownloadFor(downloaderFor(entity))
        val bookshelf = openBookshelf()

        bookshelf.findViewById<Toolbar>(R.id.bookshelfToolbar)!!.menu.performIdentifierAction(R.id.menu_item_delete_pubs, 0)
        frames()
        bookshelf.tap(bookshelf.cell(entity.name))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Confirming the dialog must delete both the publication folder and the download folder,
        // stop the download and leave the grid empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Device.settle()
        frames()

        assertEquals(listOf<View>(), bookshelf.cells())
        assertFalse(publicationFolder("sample-ltr-0001").exists())
        assertFalse(downloadFolder("sample-ltr-0001").exists())
        assertFalse(PublicationDownloadManager.isPublicationDownloading(entity))
    }
}
