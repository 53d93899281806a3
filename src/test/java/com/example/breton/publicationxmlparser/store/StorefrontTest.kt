package com.example.breton.publicationxmlparser.store

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.example.breton.publicationxmlparser.MainActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.WebViewFragment
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper
import com.example.breton.publicationxmlparser.store.viewholders.ContainerViewHolder
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StorefrontTest {

    /**
     * Runs after every test, including a failing one, closing the screens it opened in reverse
     * order.
     */
    @After
    fun close() = closeScreens()

    /**
     * Part of the publist request's URL; counting the server's requests that contain it counts the
     * syncs.
     */
    private val publist = "store.example/zen-cart/ovplugin/getPublications.php"

    /**
     * Row 1 of the storefront holds the picker strip; only the strip's current child views are
     * returned, that is, the items laid out now.
     */
    private fun RecyclerView.pickerItems(): List<View> =
            rowAt(1).findViewById<RecyclerView>(R.id.pickerRecyclerView)!!.let { strip -> (0 until strip.childCount).map { strip.getChildAt(it) } }

    /**
     * Robolectric records the intents an activity starts without launching them, so this takes the
     * next recorded one, checks that it targets SelectedContainerActivity and starts it with the
     * same intent.
     */
    private fun MainActivity.nextContainerScreen(): SelectedContainerActivity {
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(SelectedContainerActivity::class.java.name, intent.component!!.className)
        return start(SelectedContainerActivity::class.java, intent).get()
    }

    @Test
    fun theCatalogueIsSyncedOnEachResumeAndRedrawn() {
        val controller = launchStorefront()
        // PUBLIST_UPDATED redraws the storefront: showcase, picker, then Daily Edition's 7 issues.
        assertEquals(9, controller.get().storefrontList().adapter!!.itemCount)
        // The synced catalogue names container 10 Daily Edition.
        assertEquals("Daily Edition", StoreEntityDbHelper.INSTANCE.getEntity(10).name)

        // A pause and resume must bring the publist request count to one more than this, which
        // shows that each resume starts a sync.
        val syncs = Device.server.requests.count { publist in it }
        controller.pause().resume()
        Device.waitFor { Device.server.requests.count { publist in it } == syncs + 1 }
    }

    @Test
    fun anUpdateSwapsItsListsOnTheMainThreadAndOutlivesTheScreen() {
        val main = launchStorefront()
        val storefront = main.get().supportFragmentManager.findFragmentById(R.id.mainActivityContainer) as StorefrontFragment
        // Empties the fragment's list so that a redraw shows up in its size.
        storefront.displayedMiradoEntities = arrayListOf()
        main.pause().resume()
        // Sleeps without running the main looper, so whatever the update posts there stays queued
        // while its background part goes on.
        Thread.sleep(1000)
        // The adapter's list changes only on the main thread, where the adapter is told.
        assertEquals(0, storefront.displayedMiradoEntities.size)
        // Running the queued main-thread work applies the update: Daily Edition's 7 issues.
        Device.settle()
        assertEquals(7, storefront.displayedMiradoEntities.size)

        // Left while an update runs.
        main.pause().resume()
        // The screen is destroyed while the update it started may still run; settle lets that
        // update end after the screen is gone, and the test passes only if nothing throws.
        main.pause().stop().destroy()
        Device.settle()
    }

    @Test
    fun theWebViewScreenHoldsOneWebViewAfterARotation() {
        Device.boot()
        val screen = start(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", "http://news.example/"))
        // recreate() rebuilds the activity from saved state; the fragment manager restores the old
        // WebViewFragment, so adding a second one would show up as two.
        screen.recreate()
        assertEquals(1, screen.get().supportFragmentManager.fragments.count { it is WebViewFragment })
    }

    @Test
    fun aRecycledContainerCellShowsOnlyItsNewContainer() {
        Device.installPlayStore()
        Device.boot()
        // Syncs the catalogue directly, with no storefront, so the database holds containers 1, 11
        // and 12 for the cell to bind.
        PubstoreRepository.syncPublist()
        val screen = start(Activity::class.java).get()
        // Inflates the cell without a parent and binds it by hand, so the test decides when each
        // rebind happens.
        val cell = ContainerViewHolder(LayoutInflater.from(screen).inflate(R.layout.storecontainer_layout, null))
        screen.setContentView(cell.itemView)
        val db = StoreEntityDbHelper.INSTANCE
        cell.bindContainer(db.getEntity(12))
        // Waits until the archive's third cover has loaded.
        Device.waitFor { cell.bottomImageView.drawable != null }
        // Home holds two containers: no third cover.
        cell.bindContainer(db.getEntity(1))
        Device.waitFor { cell.nameTextView.text.toString() == "Home" }
        Device.settle()
        // Settling first lets any late archive load finish, so a null drawable shows the cover was
        // cleared and not refilled.
        assertNull(cell.bottomImageView.drawable)

        // The archive's load ends after the cell was rebound to Specials: it changes nothing.
        val looper = shadowOf(Looper.getMainLooper())
        cell.bindContainer(db.getEntity(12))
        // Waits up to about five seconds, sleeping only while the main looper is idle, until the
        // archive's background load posts its result there.
        repeat(500) { if (looper.isIdle) Thread.sleep(10) }
        cell.bindContainer(db.getEntity(11))
        // Runs only that posted result; the name still reads Home because the rebind to the
        // archive had not set it, and the stale result sets nothing.
        looper.runOneTask()
        assertEquals("Home", cell.nameTextView.text.toString())
        // Specials' own load then sets its name.
        Device.waitFor { cell.nameTextView.text.toString() == "Specials" }
    }

    @Test
    fun theStorefrontShowsShowcasePickerAndPublications() {
        // Leaves an issue on disk so that its row shows the viewable icon.
        downloaded("sample-ltr-0001")
        val main = launchStorefront()
        // Back on the store tab: the storefront is redrawn.
        main.pause().resume()
        Device.settle()
        val list = main.get().storefrontList()

        // The flipper holds one card per is_showcase publication, however often the list was redrawn.
        val showcase = list.rowAt(0) as ViewFlipper
        // Three cards after two redraws: a redraw replaces the flipper's cards instead of adding
        // to them.
        assertEquals(3, showcase.childCount)
        assertEquals(setOf("The Daily Sample", "Right to Left Sample", "Two Versions Sample"),
                (0 until showcase.childCount).map { showcase.getChildAt(it).findViewById<TextView>(R.id.showcaseDetailsTitle)!!.text.toString() }.toSet())
        assertTrue(showcase.isFlipping)

        // The picker strip names the selected container and raises it; Specials has no image, so it shows its name.
        assertEquals("Daily Edition", list.rowAt(1).findViewById<TextView>(R.id.pickerContainerTitle)!!.text.toString())
        val items = list.pickerItems()
        // The selected item is scaled to 1.05 and shows an image.
        assertTrue(items.any { it.scaleX == 1.05f && it.findViewById<ImageView>(R.id.pickerImageItemImageView) != null })
        assertTrue(items.filter { "Specials" in it.texts() }.all { it.scaleX == 1f })

        // Daily Edition's issues, newest first: the downloaded one has the viewable icon.
        val first = list.rowAt(2)
        // texts gives the visible, non-empty texts in view order: the title, then the formatted
        // display date.
        assertEquals(listOf("The Daily Sample", "1 December 2025"), first.texts())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.storeItemStatusImage)!!.visibility)
        // Polled on the row shown now, since a late redraw rebinds the rows.
        Device.waitFor { list.rowAt(2).findViewById<ImageView>(R.id.storeItemImageView)!!.drawable != null }
        // Row 4 holds a print-only issue: a Subscribers only label before its texts, and no status
        // icon.
        val printOnly = list.rowAt(4)
        assertEquals(listOf("Subscribers only", "The Daily Sample", "2 June 2025"), printOnly.texts())
        assertEquals(View.GONE, printOnly.findViewById<View>(R.id.storeItemStatusImage)!!.visibility)
    }

    @Test
    fun pickingAContainerShowsItsEntitiesAndViewAllOpensIt() {
        val main = launchStorefront().get()
        val list = main.storefrontList()

        // Tapping Specials makes it the selected container and redraws the rows below the picker.
        list.pickerItems().first { "Specials" in it.texts() }.performClick()
        Device.waitFor { list.rowAt(1).findViewById<TextView>(R.id.pickerContainerTitle)!!.text.toString() == "Specials" }
        // Specials, newest first: two publications, the 2024 Archive category, one more publication.
        assertEquals(6, list.adapter!!.itemCount)
        assertTrue(list.pickerItems().filter { "Specials" in it.texts() }.all { it.scaleX == 1.05f })
        assertEquals(listOf("Right to Left Sample", "15 November 2025"), list.rowAt(2).texts())
        // The archive cell's name appears only after its load, so it is polled.
        Device.waitFor { list.rowAt(4).texts() == listOf("2024 Archive") }

        // Tapping the selected item again, then View all: the genre's whole list, without a date picker.
        list.pickerItems().first { "Specials" in it.texts() }.performClick()
        Device.settle()
        list.rowAt(1).findViewById<Button>(R.id.viewAllButton)!!.performClick()
        // Starts the container screen that View all asked for.
        val specials = main.nextContainerScreen()
        assertEquals("Specials", specials.supportActionBar!!.title)
        assertEquals(View.GONE, specials.findViewById<Toolbar>(R.id.datePickerToolbar)!!.visibility)
        assertEquals(listOf("Right to Left Sample", "Two Versions Sample", "2024 Archive", "Summer Special"),
                specials.displayedEntities.map { it.name })
        assertEquals(listOf("Two Versions Sample", "20 October 2025"),
                specials.findViewById<RecyclerView>(R.id.containerRecyclerView)!!.rowAt(1).texts())
    }

    @Test
    fun aContainerCellShowsThreeCoversAndOpensACategoryWithTheDatePicker() {
        val main = launchStorefront().get()
        val list = main.storefrontList()
        list.pickerItems().first { "Specials" in it.texts() }.performClick()
        Device.waitFor { list.rowAt(1).findViewById<TextView>(R.id.pickerContainerTitle)!!.text.toString() == "Specials" }

        // The cell of the 2024 Archive: its name and the covers of its three newest issues.
        val covers = listOf(R.id.storeContainerLayoutImageViewTop, R.id.storeContainerLayoutImageViewMiddle,
                R.id.storeContainerLayoutImageViewBottom)
        // Row 4 is the archive cell; its three cover views fill in asynchronously, so all three
        // are polled.
        Device.waitFor { covers.all { list.rowAt(4).findViewById<ImageView>(it)!!.drawable != null } }
        val archive = list.rowAt(4)
        assertEquals(listOf("2024 Archive"), archive.texts())
        // Each cover is fetched from the server's bookshelf path under the issue's guid.
        listOf("daily-2024-12-02", "daily-2024-07-01", "daily-2024-02-05").forEach { guid ->
            assertTrue(Device.server.requests.any { "/pubs/$guid/bookshelf" in it })
        }

        archive.performClick()
        // Tapping the cell opens the category on the container screen.
        val category = main.nextContainerScreen()
        assertEquals("2024 Archive", category.supportActionBar!!.title)
        assertEquals(View.VISIBLE, category.findViewById<Toolbar>(R.id.datePickerToolbar)!!.visibility)
        // The category's entities load after the screen opens.
        Device.waitFor { category.displayedEntities.size == 3 }
        // Newest first; issueTag holds each issue's formatted date here.
        assertEquals(listOf("2 December 2024", "1 July 2024", "5 February 2024"), category.displayedEntities.map { it.issueTag })
        // The year button shows 2024, the only year these issues have.
        assertEquals("2024", category.findViewById<Button>(R.id.yearButton)!!.text.toString())
    }
}
