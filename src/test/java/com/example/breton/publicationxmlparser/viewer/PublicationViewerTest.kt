/*
 * Robolectric UI tests for the publication viewer activity. Each test installs a sample
 * publication, opens the viewer through SamplePublication and waits for its pages. It then drives
 * the pager, toolbar menu, touches, pickers or child activities, and checks the page numbers shown
 * (pageInPub). The controller field holds the last opened viewer so the @After hook can close it.
 * The helpers map taps given in the 800 x 1000 markup space to view coordinates and record what a
 * page draws.
 */
package com.example.breton.publicationxmlparser.viewer

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.analytics.AnalyticsManager
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.config.HelpPageManager
import com.example.breton.publicationxmlparser.cpuIntensiveTaskManager.SinglePageRenderTask
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.viewer.markup.GalleryActivity
import com.example.breton.publicationxmlparser.viewer.markup.ManualSlideshow
import com.example.breton.publicationxmlparser.viewer.markup.SlideshowViewFlipper
import com.example.breton.publicationxmlparser.viewer.markup.UrlAssetViewActivity
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.publicationxmlparser.viewer.pagepicker.PagePickerView
import com.example.breton.publicationxmlparser.viewer.pagepicker.SectionBrowserActivity
import com.example.breton.publicationxmlparser.viewer.pagepicker.TableOfContentsActivity
import com.example.breton.publicationxmlparser.viewer.pages.OVPageView
import com.example.breton.publicationxmlparser.viewer.pages.PageFragment
import com.example.breton.standin.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PublicationViewerTest {

    /**
     * Read through a getter, so the application is fetched when a test first uses it rather than
     * when the test class is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Stays null until a test opens a viewer; every open path stores its controller here so
     * closeViewer can find it.
     */
    private var controller: ActivityController<PublicationViewerActivity>? = null

    /**
     * Runs before each test, so Device.boot and a first settle come before any install or open.
     */
    @Before
    fun boot() {
        Device.boot()
        Device.settle()
    }

    /** Closes a viewer left open, as its close button does, so the next test opens fresh. */
    @After
    fun closeViewer() {
        // Skipped when the viewer is already finishing, as after the home button or a second back
        // press, so closeViewer is not run twice.
        controller?.get()?.let { if (!it.isFinishing) it.closeViewer() }
        Device.settle(300)
    }

    private fun open(guid: String, name: String): PublicationViewerActivity {
        // The controller is stored before waiting for pages, so a viewer that never shows its
        // pages is still closed after the test.
        val viewer = SamplePublication.open(guid, name).also { controller = it }.get()
        SamplePublication.waitForPages(viewer)
        return viewer
    }

    /**
     * The !! makes a test fail at once if the layout lacks the view, rather than failing later on
     * a null.
     */
    private fun PublicationViewerActivity.pager() = findViewById<PublicationViewPager>(R.id.viewPager)!!
    /** The page the pager shows: its primary fragment (the adapter's getItem would make one). */
    private fun PublicationViewerActivity.shownPage(): View? = supportFragmentManager.fragments
        .firstOrNull { it is PageFragment && it.userVisibleHint && it.view != null }?.view
    /**
     * Assumes a page is shown; callers use it only after the pages have been waited for.
     */
    private fun PublicationViewerActivity.pageView() = shownPage()!!.findViewById<OVPageView>(R.id.pageImageView)!!
    /**
     * Items are found even while hidden, which lets the tests assert on isVisible.
     */
    private fun PublicationViewerActivity.menuItem(id: Int) =
        findViewById<Toolbar>(R.id.pageViewerToolbar)!!.menu.findItem(id)!!
    private fun PublicationViewerActivity.clickMenu(id: Int) {
        // Runs the item's action as a tap on it would, then settles, so the next assertion sees
        // the result.
        findViewById<Toolbar>(R.id.pageViewerToolbar)!!.menu.performIdentifierAction(id, 0)
        Device.settle(300)
    }
    private fun PublicationViewerActivity.visibilityOf(id: Int) = findViewById<View>(id)!!.visibility
    /**
     * Sets the item directly instead of swiping, so the page turn does not depend on gesture
     * handling.
     */
    private fun PublicationViewerActivity.turnTo(position: Int) {
        pager().currentItem = position
        Device.settle(300)
    }
    /**
     * Gives null when no page is shown. filterNotNull drops the empty half of a spread, so the
     * landscape spread [-|1] yields [1].
     */
    private fun PublicationViewerActivity.shownPageInPub() =
        shownPage()?.findViewById<OVPageView>(R.id.pageImageView)?.ovPages?.filterNotNull()?.map { it.pageInPub }

    private fun touch(view: View, vararg points: Pair<Float, Float>) {
        val start = SystemClock.uptimeMillis()
        // The first point is DOWN, the last is UP, and any between are MOVE. Two equal points make
        // a tap; four points make a drag.
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // Events are 20 ms apart from one start time, so four points land at 0, 20, 40 and 60
            // ms.
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20L * i, action, x, y, 0))
        }
        // The main looper's clock is moved on by 400 ms, so work posted with a delay after the
        // gesture runs before the test checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        Device.settle(300)
    }

    /** A tap on a point of the page, in the page's 800 x 1000 markup space. */
    private fun tapPage(page: OVPageView, x: Float, y: Float) {
        // Converts markup units to source pixels by width alone, and the same factor is used for
        // y. For example, an sWidth of 1600 gives a scale of 2, so markup (400, 250) becomes
        // source (800, 500).
        val scale = page.sWidth / 800f
        val point = page.sourceToViewCoord(x * scale, y * scale)!!
        // The same point given twice sends DOWN then UP with no movement, a tap.
        touch(page, point.x to point.y, point.x to point.y)
    }

    /** Shows the action bar as a user does: the scrim closes the section picker, a tap on the page brings the bar. */
    private fun PublicationViewerActivity.showChrome() {
        // A visible scrim means the section picker is open; clicking the scrim closes it before
        // the page is tapped.
        if (visibilityOf(R.id.pubViewerScrim) == View.VISIBLE) findViewById<View>(R.id.pubViewerScrim)!!.performClick()
        // The condition passed to Device.waitFor is that the page image has loaded, which comes
        // before the tap on the page.
        Device.waitFor { pageView().isImageLoaded }
        // The tap is sent only while the bar is hidden, because a tap toggles it and would
        // otherwise hide a bar already shown.
        if (!supportActionBar!!.isShowing) tapPage(pageView(), 400f, 2f)
        assertTrue(supportActionBar!!.isShowing)
    }

    /**
     * The screen's draw of the current page (Robolectric draws nothing by itself). Returns the
     * markups drawn over the page image: filled rectangles and icons.
     */
    private fun PublicationViewerActivity.drawPage(): List<String> {
        val drawn = mutableListOf<String>()
        // Only these two overloads record anything. A drawRect with non-transparent paint counts
        // as a filled markup, and a bitmap narrower than 100 px counts as an icon, so the wider
        // page image is not recorded.
        val canvas = object : Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(rect: RectF, paint: Paint) {
                if (Color.alpha(paint.color) != 0) drawn += "rect"
            }
            override fun drawBitmap(bitmap: Bitmap, matrix: android.graphics.Matrix, paint: Paint?) {
                if (bitmap.width < 100) drawn += "icon"
            }
        }
        // Draws into the recording canvas directly, because Robolectric does not draw views on its
        // own.
        pageView().draw(canvas)
        Device.settle(300)
        return drawn
    }

    /**
     * Opens the LTR sample normally. It then breaks the RTL sample's index.xml twice, once by
     * deleting it and once by cutting it in half. Each time the error dialog must appear, and its
     * positive button must finish the viewer.
     */
    @Test
    fun opensAPublicationAndShowsTheErrorDialogForAMissingOrBrokenIndex() {
        SamplePublication.install("sample-ltr-0001")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        assertEquals(View.GONE, viewer.visibilityOf(R.id.publicationLoadingIndicator))
        // In portrait the sample gives one pager item per page, which is 3 items.
        assertEquals(3, viewer.pager().adapter!!.count)
        // The viewer opens at the first page of the publication.
        assertEquals(listOf(1), viewer.shownPageInPub())
        Device.waitFor { viewer.pageView().isImageLoaded }
        assertEquals(View.GONE, viewer.shownPage()!!.findViewById<View>(R.id.spinner)!!.visibility)
        viewer.closeViewer()

        // install returns the publication's directory. The full text is read once so each case can
        // start from an intact index and then break it.
        val index = File(SamplePublication.install("sample-rtl-0002"), "index.xml")
        val xml = index.readText()
        // Halving the text leaves XML that is not closed, so the parse fails rather than the file
        // being missing.
        for (breakIndex in listOf({ index.delete() }, { index.writeText(xml.substring(0, xml.length / 2)) })) {
            // Installed again for each case, so the truncation case runs after the deletion case
            // has run.
            SamplePublication.install("sample-rtl-0002")
            breakIndex()
            val broken = SamplePublication.open("sample-rtl-0002", "Sample RTL Issue").also { controller = it }.get()
            // The condition given to Device.waitFor is that the newest dialog is showing, so the
            // dialog is read only after that.
            Device.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(app.getString(R.string.error_loading_publication), shadowOf(dialog).message)
            // The positive button runs only on the main looper, so the looper is idled before
            // isFinishing is checked.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(broken.isFinishing)
        }
    }

    /**
     * With two entries in versions.xml, the loading indicator stays up and the chooser lists
     * "Standard" and "English". Picking English loads its 2 pages from the p1_en folder.
     */
    @Test
    fun choosesAVersionWhenVersionsXmlListsTwo() {
        SamplePublication.install("sample-versions-0003")
        val viewer = SamplePublication.open("sample-versions-0003", "Sample Versions Issue").also { controller = it }.get()
        // The chooser is found by the fragment tag "versionChooserFragment".
        Device.waitFor { viewer.supportFragmentManager.findFragmentByTag("versionChooserFragment") != null }
        Device.settle(300)
        assertEquals(View.VISIBLE, viewer.visibilityOf(R.id.publicationLoadingIndicator))
        val chooser = viewer.supportFragmentManager.findFragmentByTag("versionChooserFragment") as DialogFragment
        val list = (chooser.dialog as android.support.v7.app.AlertDialog).listView
        assertEquals(listOf("Standard", "English"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })

        // Clicks list position 1, which is "English".
        list.performItemClick(list.getChildAt(1), 1, 1L)
        SamplePublication.waitForPages(viewer)
        assertEquals(2, viewer.pager().adapter!!.count)
        assertEquals("p1_en", viewer.pageView().ovPages[0]!!.hiresJpegFile.parentFile!!.name)
    }

    /**
     * After turning to item 2 and leaving with home, opening the same issue again shows the resume
     * dialog. Accepting it restores item 2, which is page 3.
     */
    @Test
    fun opensAgainAtTheLastPageViewedWhenTheUserResumes() {
        SamplePublication.install("sample-ltr-0001")
        val first = open("sample-ltr-0001", "Sample LTR Issue")
        first.turnTo(2)
        shadowOf(first).clickMenuItem(android.R.id.home)
        assertTrue(first.isFinishing)

        // No waitForPages here, because the resume dialog is read before any page is checked.
        val viewer = SamplePublication.open("sample-ltr-0001", "Sample LTR Issue").also { controller = it }.get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.publication_resumeReadingDialog_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        SamplePublication.waitForPages(viewer)
        assertEquals(2, viewer.pager().currentItem)
        assertEquals(listOf(3), viewer.shownPageInPub())
    }

    /**
     * The test runs in landscape with fit width on, which gives 3 single pages. The single-page
     * menu item switches to 2 spreads and writes page1_SPREAD.jpg. The double-page item switches
     * back to 3 items.
     */
    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsRenderedSpreadsAndTheFitWidthItemsSwitchLayouts() {
        val dir = SamplePublication.install("sample-ltr-0001")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        // Fit width is on: single pages, and the item that switches to spreads.
        assertEquals(3, viewer.pager().adapter!!.count)
        assertTrue(viewer.menuItem(R.id.action_single_page_landscape).isVisible)
        assertFalse(viewer.menuItem(R.id.action_double_page_landscape).isVisible)

        viewer.clickMenu(R.id.action_single_page_landscape)
        Device.waitFor { viewer.pager().adapter!!.count == 2 }
        // Front starts on the right: [-|1] [2|3]. SpreadRenderTask renders the spread, and
        // SPREAD_RENDERED makes the page show it.
        assertEquals(listOf(1), viewer.shownPageInPub())
        Device.waitFor { viewer.pageView().isImageLoaded }
        // The rendered spread is saved under the page folder, named after its first page.
        assertTrue(File(dir, "p1/page1_SPREAD.jpg").exists())
        assertTrue(viewer.menuItem(R.id.action_double_page_landscape).isVisible)

        viewer.clickMenu(R.id.action_double_page_landscape)
        Device.waitFor { viewer.pager().adapter!!.count == 3 }
        assertTrue(viewer.menuItem(R.id.action_single_page_landscape).isVisible)
    }

    /**
     * An RTL issue of 4 pages puts page 2 left of page 1, so the left arrow moves from item 0 to
     * item 1.
     */
    @Test
    fun rightToLeftPagesTurnTheOtherWay() {
        SamplePublication.install("sample-rtl-0002")
        val viewer = open("sample-rtl-0002", "Sample RTL Issue")
        val pager = viewer.pager()
        assertTrue(pager.rtl)
        assertEquals(4, pager.adapter!!.count)
        // Page 2 lies left of page 1, and the left arrow (a swipe to the right) turns to it.
        val pages = viewer.supportFragmentManager.fragments.filterIsInstance<PageFragment>().map { it.view!! }
            .associateBy { it.findViewById<OVPageView>(R.id.pageImageView)!!.ovPages[0]!!.pageInPub }
        // The pages are keyed by pageInPub, so the check compares page positions regardless of the
        // order of the fragments.
        assertTrue(pages.getValue(2).left < pages.getValue(1).left)
        pager.arrowScroll(View.FOCUS_LEFT)
        Device.settle(300)
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(2), viewer.shownPageInPub())
    }

    /**
     * With page1_HIRES.jpg removed, page 1 opens with its spinner and no image. After the render
     * task writes the file, the image loads and the spinner hides.
     */
    @Test
    fun aPageWithoutItsHiresImageWaitsForItsRender() {
        val dir = SamplePublication.install("sample-ltr-0001")
        val hires = File(dir, "p1/page1_HIRES.jpg")
        val jpeg = hires.readBytes()
        hires.delete()
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        val spinner = viewer.shownPage()!!.findViewById<View>(R.id.spinner)!!
        assertFalse(viewer.pageView().isImageLoaded)
        assertEquals(View.VISIBLE, spinner.visibility)

        // SinglePageRenderTask renders page1.pdf into page1_HIRES.jpg (PdfRenderer cannot run
        // here, so the JPEG is put in its place) and sends SINGLE_PAGE_RENDERED.
        hires.writeBytes(jpeg)
        // The task is run on the test thread for page index 0 of the guid's entity.
        SinglePageRenderTask(app, File(dir, "p1/page1.pdf"), MiradoEntity().apply { guid = "sample-ltr-0001" }, 0).run()
        Device.waitFor { viewer.pageView().isImageLoaded }
        assertEquals(View.GONE, spinner.visibility)
    }

    /**
     * The viewer is recreated in landscape and opened on Media through the section list. The page
     * picker then lists 4, 5 and 6, with the current page in colorPrimary. After a double tap on
     * 6, the pager is on page 6 and the picker stays open with 6 highlighted.
     */
    @Test
    fun pagePickerShowsTheSectionsPagesWithTheCurrentOneHighlightedAndATapJumpsThere() {
        SamplePublication.install("sample-ltr-0001")
        open("sample-ltr-0001", "Sample LTR Issue")
        // Turned to landscape, then on to the Media section.
        RuntimeEnvironment.setQualifiers("+land")
        val viewer = controller!!.recreate().get()
        Device.settle(300)
        val sections = viewer.findViewById<RecyclerView>(R.id.recycler_view)!!
        // The condition given to Device.waitFor is that the section list holds both of its rows,
        // Front and Media.
        Device.waitFor { sections.childCount == 2 }
        sections.getChildAt(1).findViewById<View>(R.id.firstSectionPageImage)!!.performClick()
        Device.waitFor { viewer.shownPageInPub() == listOf(4) }

        viewer.showChrome()
        viewer.clickMenu(R.id.action_show_page_picker)
        val picker = viewer.findViewById<PagePickerView>(R.id.pagePickerView)!!
        assertEquals(View.VISIBLE, picker.visibility)
        fun label(position: Int) = picker.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<TextView>(R.id.pageNumber)!!
        // Picker rows are labelled with page numbers in the publication, not positions in the
        // section.
        assertEquals(listOf("4", "5", "6"), (0..2).map { label(it).text.toString() })
        val highlight = ContextCompat.getColor(viewer, R.color.colorPrimary)
        assertEquals(highlight, label(0).currentTextColor)
        assertEquals(ContextCompat.getColor(viewer, R.color.darkTextColor), label(2).currentTextColor)

        // A second quick tap, before the picker is laid out again, picks nothing.
        picker.findViewHolderForAdapterPosition(2)!!.itemView.apply { performClick(); performClick() }
        Device.waitFor { viewer.shownPageInPub() == listOf(6) }
        Device.settle(300)
        // The picker is still visible after the pick, so choosing a page leaves it open.
        assertEquals(View.VISIBLE, picker.visibility)
        assertEquals(highlight, label(2).currentTextColor)
    }

    /**
     * The section picker shows on item 0 and on item 2, the first and last pages of Front, and
     * hides on item 1. Tapping Media jumps to page 4, and showing the chrome hides the picker
     * until its menu item shows it again.
     */
    @Test
    fun sectionPickerShowsOnTheFirstAndLastPageOfASectionAndATapJumpsThere() {
        SamplePublication.install("sample-ltr-0001")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        assertEquals(View.VISIBLE, viewer.visibilityOf(R.id.snSectionPicker))
        viewer.turnTo(1)
        assertEquals(View.GONE, viewer.visibilityOf(R.id.snSectionPicker))
        viewer.turnTo(2)
        assertEquals(View.VISIBLE, viewer.visibilityOf(R.id.snSectionPicker))

        val rows = viewer.findViewById<RecyclerView>(R.id.recycler_view)!!.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        assertEquals(listOf("Front", "Media"), rows.map { it.findViewById<TextView>(R.id.firstSectionPageText)!!.text.toString() })
        rows[1].findViewById<View>(R.id.firstSectionPageImage)!!.performClick()
        Device.waitFor { viewer.shownPageInPub() == listOf(4) }
        // Pager items count within the loaded section, so Media's first page is item 0.
        assertEquals(0, viewer.pager().currentItem)

        viewer.showChrome()
        assertEquals(View.GONE, viewer.visibilityOf(R.id.snSectionPicker))
        viewer.clickMenu(R.id.action_show_sn_section_picker)
        assertEquals(View.VISIBLE, viewer.visibilityOf(R.id.snSectionPicker))
    }

    /**
     * The RTL sample hides the table-of-contents item. For the LTR sample, the item starts
     * TableOfContentsActivity, which lists Front's entries. Picking the second entry returns
     * RESULT_OK, and the viewer goes to item 2, page 3.
     */
    @Test
    fun tableOfContentsListsTheEntriesAndAPickJumpsThere() {
        SamplePublication.install("sample-rtl-0002")
        val rtl = open("sample-rtl-0002", "Sample RTL Issue")
        assertFalse(rtl.menuItem(R.id.action_show_table_of_contents).isVisible)
        rtl.closeViewer()

        SamplePublication.install("sample-ltr-0001")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        viewer.showChrome()
        assertTrue(viewer.menuItem(R.id.action_show_table_of_contents).isVisible)
        viewer.clickMenu(R.id.action_show_table_of_contents)
        // The table of contents is started for a result, and its intent is reused to build the
        // activity by hand.
        val started = shadowOf(viewer).nextStartedActivityForResult
        assertEquals(TableOfContentsActivity::class.java.name, started.intent.component!!.className)

        val toc = Robolectric.buildActivity(TableOfContentsActivity::class.java, started.intent).setup().get()
        Device.settle(300)
        val sections = toc.findViewById<RecyclerView>(R.id.toc_recycler_view)!!
        val rows = (0 until sections.childCount).map { sections.getChildAt(it) }
        assertEquals(listOf("Front", "Media"), rows.map { it.findViewById<TextView>(R.id.sectionTitleTextView)!!.text.toString() })
        val entries = rows[0].findViewById<RecyclerView>(R.id.sectionRecyclerView)!!
        val entryViews = (0 until entries.childCount).map { entries.getChildAt(it) }
        assertEquals(listOf("Cover", "HTML bundles"), entryViews.map { it.findViewById<TextView>(R.id.entryTitle)!!.text.toString() })
        // The row bound again to Media, which has no entries, lists none; bound back, Front's.
        val rowAdapter = sections.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Rebinding Front's row holder to position 1 (Media) checks that the nested list is
        // cleared and does not keep Front's entries.
        rowAdapter.onBindViewHolder(sections.getChildViewHolder(rows[0]), 1)
        Device.settle(300)
        assertEquals(0, entries.childCount)
        rowAdapter.onBindViewHolder(sections.getChildViewHolder(rows[0]), 0)
        Device.settle(300)
        // The second entry, "HTML bundles", leads to page 3.
        entries.getChildAt(1).findViewById<View>(R.id.entryImage)!!.performClick()
        assertTrue(toc.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(toc).resultCode)

        // Delivers the table of contents' result intent to the viewer as an activity result.
        shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(toc).resultIntent)
        Device.settle(300)
        assertEquals(2, viewer.pager().currentItem)
        assertEquals(listOf(3), viewer.shownPageInPub())
    }

    /**
     * The section browser has one tab per section. Media begins on the left, so it has 2 spreads.
     * Tapping page 5 finishes the browser, and the viewer then shows page 5 at item 1.
     */
    @Test
    fun sectionBrowserShowsEachSectionsSpreadsAndAPickJumpsThere() {
        SamplePublication.install("sample-ltr-0001")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        viewer.showChrome()
        viewer.clickMenu(R.id.action_show_section_browser)
        val started = shadowOf(viewer).nextStartedActivityForResult
        assertEquals(SectionBrowserActivity::class.java.name, started.intent.component!!.className)

        val browser = Robolectric.buildActivity(SectionBrowserActivity::class.java, started.intent).setup().get()
        Device.settle(300)
        val tabs = browser.findViewById<android.support.design.widget.TabLayout>(R.id.tabLayout)!!
        // Tab titles are the section names, in publication order.
        assertEquals(listOf("Front", "Media"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(1)!!.select()
        Device.settle(300)
        // Media starts on the left: spreads [4|5] [6|-].
        val sections = browser.findViewById<android.support.v4.view.ViewPager>(R.id.sectionMainContainer)!!
        val grid = sections.getChildAt(1).findViewById<RecyclerView>(R.id.sectionRecyclerView)!!
        // Media's pages 4, 5 and 6 pair as [4|5] and [6|-], which is 2 items.
        assertEquals(2, grid.adapter!!.itemCount)
        val spread = grid.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("5", spread.findViewById<TextView>(R.id.rightText)!!.text.toString())
        spread.findViewById<View>(R.id.rightImage)!!.performClick()
        assertTrue(browser.isFinishing)
        // Its holder bound again to [6|-] shows and opens nothing on the right.
        val holder = grid.findViewHolderForAdapterPosition(0)!!
        (grid.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(holder, 1)
        // With no right-hand page, the text is empty and no click listener is set, so the blank
        // half opens nothing.
        assertEquals("", holder.itemView.findViewById<TextView>(R.id.rightText)!!.text.toString())
        assertFalse(holder.itemView.findViewById<View>(R.id.rightImage)!!.hasOnClickListeners())

        // Passes the browser's result back to the viewer, as in the table-of-contents test.
        shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(browser).resultIntent)
        Device.waitFor { viewer.shownPageInPub() == listOf(5) }
        assertEquals(1, viewer.pager().currentItem)
    }

    /**
     * From page 2, the goto markup at (400, 250) leads to Media page 5. Both the jump-back menu
     * item and the first back press return to page 2. A second back press finishes the viewer, and
     * the RTL issue then opens with its own 4 pages and RTL pager.
     */
    @Test
    fun jumpBackReturnsFromAGotoAndBackClosesTheViewerThatNextOpensFresh() {
        SamplePublication.install("sample-ltr-0001")
        SamplePublication.install("sample-rtl-0002")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        viewer.turnTo(1)
        // Page 2's goto markup leads to Media page 2.
        tapPage(viewer.pageView(), 400f, 250f)
        Device.waitFor { viewer.shownPageInPub() == listOf(5) }
        viewer.showChrome()
        assertTrue(viewer.menuItem(R.id.action_jump_back).isVisible)
        viewer.clickMenu(R.id.action_jump_back)
        Device.waitFor { viewer.shownPageInPub() == listOf(2) }

        tapPage(viewer.pageView(), 400f, 250f)
        Device.waitFor { viewer.shownPageInPub() == listOf(5) }
        // The first back press after a goto returns to where the goto started rather than closing
        // the viewer.
        viewer.onBackPressed()
        Device.waitFor { viewer.shownPageInPub() == listOf(2) }
        viewer.onBackPressed()
        assertTrue(viewer.isFinishing)

        val next = open("sample-rtl-0002", "Sample RTL Issue")
        assertTrue(next.pager().rtl)
        assertEquals(4, next.pager().adapter!!.count)
    }

    /**
     * Item 1 starts with the bar hidden. A tap shows the bar, and a four-point downward drag hides
     * it again.
     */
    @Test
    fun aTapOrAFlingOnThePageTogglesTheChrome() {
        SamplePublication.install("sample-ltr-0001")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        viewer.turnTo(1)
        assertFalse(viewer.supportActionBar!!.isShowing)
        tapPage(viewer.pageView(), 400f, 2f)
        assertTrue(viewer.supportActionBar!!.isShowing)
        // These points are view coordinates, not markup units: a 300 px drag over 60 ms.
        touch(viewer.pageView(), 160f to 100f, 160f to 200f, 160f to 300f, 160f to 400f)
        assertFalse(viewer.supportActionBar!!.isShowing)
    }

    /**
     * Markups show after each page load for the fade delay of 3 s. With the toggle off they are
     * gone after that delay, and turning away and back shows them again for the delay. Switching
     * the toggle back on shows them at once.
     */
    @Test
    fun markupToggleHidesTheMarkupsWhichShowForTheFadeDelayAfterEachPageLoad() {
        SamplePublication.install("sample-ltr-0001")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        // Sets the timing the sleeps below rely on, since 3.5 s is more than a 3 s delay.
        assertEquals(3, AppPropertiesManager.markupFadeDelay)
        // Page 1: the link in the link colour, and the e-mail icon.
        assertEquals(listOf("rect", "icon"), viewer.drawPage())

        viewer.showChrome()
        viewer.clickMenu(R.id.action_toggle_markup)
        assertEquals(R.drawable.icon_visiblility_off, shadowOf(viewer.menuItem(R.id.action_toggle_markup).icon).createdFromResId)
        // Thread.sleep waits in real time rather than moving the looper clock, so the fade is
        // timed by the wall clock.
        Thread.sleep(3500)
        assertEquals(emptyList<String>(), viewer.drawPage())
        viewer.turnTo(1)
        // Leaving page 1 and coming back reloads it, which starts the fade delay again.
        viewer.turnTo(0)
        assertEquals(listOf("rect", "icon"), viewer.drawPage())
        Thread.sleep(3500)
        assertEquals(emptyList<String>(), viewer.drawPage())

        viewer.clickMenu(R.id.action_toggle_markup)
        assertEquals(listOf("rect", "icon"), viewer.drawPage())
    }

    /**
     * Run at xhdpi, the one icon drawn on page 1 must have its centre mapped within 1 px of the
     * centre of its markup area, so density does not shift the icon.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun aMarkupIconIsCentredOnItsAreaAtAnyDensity() {
        SamplePublication.install("sample-ltr-0001")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        Device.waitFor { viewer.pageView().isImageLoaded }
        val page = viewer.pageView()
        // Each icon's centre is pushed here as an x and a y, so a single icon gives 2 floats.
        val centres = mutableListOf<Float>()
        val canvas = object : Canvas(Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)) {
            override fun drawBitmap(bitmap: Bitmap, matrix: android.graphics.Matrix, paint: Paint?) {
                if (bitmap.width < 100) centres += FloatArray(2).also { matrix.mapPoints(it, floatArrayOf(bitmap.width / 2f, bitmap.height / 2f)) }.toList()
            }
        }
        page.draw(canvas)
        // The e-mail icon's area spans x 100..700, y 780..900 of the page's 800 x 1000.
        val scale = page.sWidth / 800f
        // The area's centre is (100 + 700) / 2 = 400 and (780 + 900) / 2 = 840, in markup units
        // scaled like tapPage.
        val centre = page.sourceToViewCoord(400 * scale, 840 * scale)!!
        assertEquals(2, centres.size)
        assertEquals(centre.x, centres[0], 1f)
        assertEquals(centre.y, centres[1], 1f)
    }

    /**
     * Once the help page has been downloaded, the help item starts UrlAssetViewActivity. Its url
     * points to an existing local file for help_us.zip, and showToolbar is true.
     */
    @Test
    fun helpOpensTheDownloadedHelpPage() {
        // The condition given to Device.waitFor is that the help page exists, which the rest of
        // the test relies on.
        Device.waitFor { HelpPageManager.helpPageExists(AppPropertiesManager.helpName) }
        SamplePublication.install("sample-ltr-0001")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        viewer.showChrome()
        viewer.clickMenu(R.id.action_help)
        val started = shadowOf(viewer).nextStartedActivity
        assertEquals(UrlAssetViewActivity::class.java.name, started.component!!.className)
        val url = started.getStringExtra("url")!!
        assertEquals(HelpPageManager.getHelpUrl("help_us.zip"), url)
        assertTrue(File(Uri.parse(url).path!!).exists())
        assertTrue(started.getBooleanExtra("showToolbar", false))
    }

    /**
     * After viewing pages 1 and 2 and pausing the viewer, the MobileAnalytics log holds a
     * PAGE_VIEWED event for each page. Each event carries the issue name, "index", the section,
     * the page number and the orientation.
     */
    @Test
    fun pageViewsGoToAnalytics() {
        // Called before ShadowLog.clear, so anything it logs is cleared too.
        AnalyticsManager.onPause()
        ShadowLog.clear()
        SamplePublication.install("sample-ltr-0001")
        val viewer = open("sample-ltr-0001", "Sample LTR Issue")
        viewer.turnTo(1)
        // The viewer is paused before the log is read, and the events are read only after that.
        controller!!.pause()
        val events = ShadowLog.getLogsForTag("MobileAnalytics").map { it.msg }
        for (page in 1..2) {
            assertTrue(events.any { "type=PAGE_VIEWED" in it && "IssuePage=Sample LTR Issue|index|Front|$page|portrait" in it })
        }
    }
}
