/*
 * Shows a downloaded publication as swipeable pages. The presenter is built lazily from the
 * "pubDir" extra, and this activity, as its view, receives loading results through callbacks such
 * as onSectionLoaded, pagesReady and currentItemDetermined, then fills pageAdapter and moves the
 * ViewPager. The navigation target lives in PublicationViewerModel.currentGoto, which the resume
 * dialog, onStart and pagesReady read or write, so the order of those steps decides where reading
 * starts. Markup views report fullscreen video, slideshow taps and analytics by local broadcasts,
 * handled only between onStart and onStop. Page taps, menu items and the back key show or hide the
 * action bar, page picker, section picker, scrim and audio bar.
 */
package com.example.breton.publicationxmlparser.viewer

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import com.example.breton.publicationxmlparser.BaseActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.config.HelpPageManager
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.versions.PublicationVersion
import com.example.breton.publicationxmlparser.versions.PublicationVersions
import com.example.breton.publicationxmlparser.versions.VersionChooserFragment
import com.example.breton.publicationxmlparser.viewer.audio.Jukebox
import com.example.breton.publicationxmlparser.viewer.markup.GalleryActivity
import com.example.breton.publicationxmlparser.viewer.markup.HtmlBundleActivity
import com.example.breton.publicationxmlparser.viewer.markup.MarkupVideoFullscreenActivity
import com.example.breton.publicationxmlparser.viewer.markup.UrlAssetViewActivity
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection
import com.example.breton.publicationxmlparser.viewer.pagepicker.OnPagePickedListener
import com.example.breton.publicationxmlparser.viewer.pagepicker.PagePickerViewListener
import com.example.breton.publicationxmlparser.viewer.pagepicker.SNSectionPickerListener
import com.example.breton.publicationxmlparser.viewer.pagepicker.SectionBrowserActivity
import com.example.breton.publicationxmlparser.viewer.pagepicker.TableOfContentsActivity
import com.example.breton.publicationxmlparser.viewer.pages.PageFragmentListener

import kotlinx.android.synthetic.main.activity_page_viewer.*

import java.io.File

/**
 * The activity registers itself as the ViewPager's page-change listener and as listener of the
 * page picker and the section picker, so their events all end up in the methods below.
 */
class PublicationViewerActivity : BaseActivity(), PublicationViewerView, PageFragmentListener,
    OnPagePickedListener, ViewPager.OnPageChangeListener, PagePickerViewListener,
    SNSectionPickerListener {

    private val tag="[PubViewerActivity]"
    /**
     * Request codes for SectionBrowserActivity and TableOfContentsActivity; onActivityResult
     * treats both alike and reads a "goto" string from the result.
     */
    private val showSectionActivityCode = 1
    private val tableOfContentsActivityCode = 2
    /**
     * Set to an empty list in onCreate and filled in pagesReady. It is detached from the ViewPager
     * in onSaveInstanceState and on a layout change, and attached again in onStart and
     * currentItemDetermined.
     */
    val pageAdapter = PageAdapter(supportFragmentManager)
    /**
     * Set by onPagePicked so that currentItemDetermined reopens the page picker once the jump is
     * done, and cleared there.
     */
    private var didPickPage = false
    /**
     * Lazy because it reads the "pubDir" extra from the launching intent; its first use is in
     * onCreate, once that intent is available.
     */
    private val publicationViewerPresenter : PublicationViewerPresenter by lazy {
        PublicationViewerPresenter(this,
            PublicationViewerModel(File(intent.getStringExtra("pubDir"))),
            PublicationAnalyticsModel())
    }

    /**
     * A MARKUP_FULLSCREEN_VIDEO broadcast carries "ovMarkup" and "currentPosition" (0 when
     * missing) and opens MarkupVideoFullscreenActivity on that markup's asset at that position. It
     * is registered with LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * fires while the activity is started.
     */
    private val onFullscreenVideoRequested = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val ovMarkup = intent.getParcelableExtra<OVMarkup>("ovMarkup")
            val currentPosition = intent.getIntExtra("currentPosition", 0)

            // This local intent hides both the broadcast parameter and the activity's own intent
            // for the rest of the method.
            val intent = Intent(applicationContext, MarkupVideoFullscreenActivity::class.java)
            intent.putExtra("asset", ovMarkup.asset)
            intent.putExtra("currentPosition", currentPosition)
            intent.putExtra("pubDirPath", publicationViewerPresenter.publicationDirectory.path)
            startActivity(intent)
        }
    }

    /**
     * A tap on a full-screen slideshow (MARKUP_SLIDESHOW_SELECTED, extras "ovMarkup" and
     * "slideIndex") opens the gallery at that slide. Registered like onFullscreenVideoRequested.
     */
    private val onSlideshowSelected = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val ovMarkup = intent.getParcelableExtra<OVMarkup>("ovMarkup")
            val slideIndex = intent.getIntExtra("slideIndex", 0)

            val galleryIntent = Intent(applicationContext, GalleryActivity::class.java)
            galleryIntent.putExtra("ovAsset", ovMarkup.asset)
            galleryIntent.putExtra("slideIndex", slideIndex)
            galleryIntent.putExtra("pubDirPath", publicationViewerPresenter.publicationDirectory.path)
            startActivity(galleryIntent)
        }
    }

    /**
     * Markup analytics (MARKUP_EVENT, extras "ovMarkup", "eventType" and "info") from the
     * slideshows, audio and video, handed on to the presenter's analytics. Registered like
     * onFullscreenVideoRequested.
     */
    private val onMarkupEvent = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val ovMarkup = intent.getParcelableExtra<OVMarkup>("ovMarkup")
            // The as? cast only checks that the extra is a Map; keys and values are not checked. A
            // missing or non-map extra becomes an empty map.
            @Suppress("UNCHECKED_CAST")
            val info = intent.getSerializableExtra("info") as? Map<String, String?> ?: emptyMap()
            publicationViewerPresenter.markupEventReceived(intent.getStringExtra("eventType"), ovMarkup, info)
        }
    }

    /**
     * True in portrait, and in landscape when fit width is on. For example, landscape with fit
     * width off gives false, so two pages share the screen. Every presenter navigation call is
     * given this value.
     */
    val isSinglePageLayout: Boolean
        get() {
            return resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
                    || ViewerPrefs.isFitWidthEnabled
        }

    /**
     * Always the opposite of isSinglePageLayout; the adapter uses it to decide whether to pair
     * pages.
     */
    val isDoublePageLayout: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && !ViewerPrefs.isFitWidthEnabled

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Dlog.d(tag, "onCreate()")

        setContentView(R.layout.activity_page_viewer)
        setSupportActionBar(pageViewerToolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.title = ""
            ab.setHomeAsUpIndicator(R.drawable.icon_close_white)
            ab.setDisplayHomeAsUpEnabled(true)
        }

        // The adapter starts with no pages; real pages arrive in pagesReady.
        pageAdapter.setData(emptyList(), isDoublePageLayout)
        // The ViewPager keeps up to two pages on each side of the current one.
        viewPager?.offscreenPageLimit = 2
        viewPager?.addOnPageChangeListener(this)

        val pubGuid = intent.getStringExtra("pubGuid")

        // A saved last page brings up the resume dialog only if this presenter has not asked yet.
        // With the dialog, loading waits for a button press; without it, loading starts now.
        val lastPageViewed = publicationViewerPresenter.getLastPageViewed(pubGuid)
        if (lastPageViewed.isNotBlank() && !publicationViewerPresenter.askedAboutResuming) {
            askAboutResuming(lastPageViewed)
        } else {
            loadPub()
        }
        // Set after either branch, so a later check on the same presenter never asks again.
        publicationViewerPresenter.askedAboutResuming = true

        val drawable = publicationLoadingIndicator.progressDrawable
        DrawableCompat.setTint(drawable, Color.WHITE)
    }

    /**
     * The dialog cannot be dismissed without a choice, so loadPub always runs. "Resume" first
     * stores the saved goto in PublicationViewerModel.currentGoto, so later jumps land there.
     * "Start over" loads with currentGoto left as it is.
     */
    private fun askAboutResuming(lastPageViewed: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.publication_resumeReadingDialog_title)
            .setMessage(R.string.publication_resumeReadingDialog_message)
            .setPositiveButton(R.string.publication_resumeReadingDialog_resumeButton,
                DialogInterface.OnClickListener { dialog, which ->
                    PublicationViewerModel.currentGoto = lastPageViewed
                    loadPub()
                })
            .setNegativeButton(R.string.publication_resumeReadingDialog_startOverButton,
                DialogInterface.OnClickListener { dialog, which ->
                    loadPub()
                })
            .setCancelable(false)
            .show()
    }

    /**
     * Shared by both resume choices and the no-dialog path. It loads using the "pubGuid" and
     * "pubName" extras, then has the presenter decide about the audio bar.
     */
    private fun loadPub() {
        val pubGuid = intent.getStringExtra("pubGuid")
        val pubName = intent.getStringExtra("pubName")
        publicationViewerPresenter.loadPublication(pubGuid, pubName)
        publicationViewerPresenter.shouldShowAudioBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the page-change listener added in onCreate.
        viewPager?.clearOnPageChangeListeners()
    }

    override fun onStart() {
        super.onStart()
        Dlog.d(tag, "onStart()")
        // Each of the three registrations is paired with an unregister call in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            onFullscreenVideoRequested, IntentFilter("MARKUP_FULLSCREEN_VIDEO"))
        LocalBroadcastManager.getInstance(this).registerReceiver(
            onSlideshowSelected, IntentFilter("MARKUP_SLIDESHOW_SELECTED"))
        LocalBroadcastManager.getInstance(this).registerReceiver(
            onMarkupEvent, IntentFilter("MARKUP_EVENT"))
        // Reattaches the adapter that onSaveInstanceState detaches.
        viewPager?.adapter = pageAdapter
        hideChrome()

        // Coming back to the activity with a pending goto jumps there right away.
        if (!PublicationViewerModel.currentGoto.isBlank()) {
            publicationViewerPresenter.gotoSectionPage(
                isSinglePageLayout, PublicationViewerModel.currentGoto)
        }
    }

    override fun onStop() {
        super.onStop()
        Dlog.d(tag, "onStop()")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFullscreenVideoRequested)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSlideshowSelected)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onMarkupEvent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result, or one without data, leaves the current page unchanged.
        if (resultCode == Activity.RESULT_OK && data != null && (requestCode == showSectionActivityCode
                    || requestCode == tableOfContentsActivityCode)) {
            val gotoString = data.getStringExtra("goto")
            publicationViewerPresenter.gotoSectionPage(isSinglePageLayout, gotoString)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The adapter is detached before the superclass saves state; onStart attaches it again.
        viewPager?.adapter = null
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_pubviewer, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val isFitWidth = ViewerPrefs.isFitWidthEnabled
        val publication = PublicationViewerModel.publication
        // True only when some section has a table of contents with at least one entry. With no
        // publication loaded it is false, so the item stays hidden until pagesReady refreshes the
        // menu.
        val publicationHasTableOfContents =
            publication?.sections?.any { (it.tableOfContents?.entryList?.size ?: 0) > 0 } ?: false
        // Visibility and icons are recomputed every time the menu is invalidated.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            when (item.itemId) {
                // Each layout item shows only in the landscape layout it names, and tapping it
                // switches to the other layout.
                R.id.action_single_page_landscape -> {
                    val itemSinglePage = menu.findItem(R.id.action_single_page_landscape)
                    itemSinglePage.isVisible = isLandscape && isFitWidth
                }

                R.id.action_double_page_landscape -> {
                    val itemDoublePage = menu.findItem(R.id.action_double_page_landscape)
                    itemDoublePage.isVisible = isLandscape && !isFitWidth
                }

                R.id.action_jump_back -> {
                    val itemJumpBack = menu.findItem(R.id.action_jump_back)
                    // Shown only while the presenter holds a previous goto to return to.
                    itemJumpBack.isVisible = !publicationViewerPresenter.previousGoto.isBlank()
                }

                R.id.action_show_table_of_contents -> {
                    val itemTableOfContents = menu.findItem(R.id.action_show_table_of_contents)
                    itemTableOfContents.isVisible = publicationHasTableOfContents
                }

                R.id.action_toggle_markup -> {
                    val itemToggleMarkup = menu.findItem(R.id.action_toggle_markup)
                    itemToggleMarkup.icon = getMarkupVisibilityDrawable(ViewerPrefs.isMarkupVisible)
                }
            }
            // Every item, whether handled above or not, is tinted white.
            DrawableCompat.setTint(item.icon, Color.WHITE)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var returnValue = true
        when (item.itemId) {
            android.R.id.home -> {
                closeViewer()
            }

            R.id.action_show_page_picker -> {
                showPagePicker()
            }

            // The menu is invalidated so the jump-back item hides once there is nothing left to go
            // back to.
            R.id.action_jump_back -> {
                publicationViewerPresenter.jumpBack(isSinglePageLayout)
                invalidateOptionsMenu()
            }

            // Turning fit width off switches landscape to two pages per screen. The adapter is
            // detached and the presenter rebuilds pages using the same extras; the adapter is
            // attached again in currentItemDetermined or onStart.
            R.id.action_single_page_landscape -> {
                ViewerPrefs.isFitWidthEnabled = false
                invalidateOptionsMenu()
                viewPager?.adapter = null
                val pubGuid = intent.getStringExtra("pubGuid")
                val pubName = intent.getStringExtra("pubName")
                publicationViewerPresenter.changeLayout(pubGuid, pubName)
            }

            // Same steps as above, with fit width turned on, giving one page per screen in
            // landscape.
            R.id.action_double_page_landscape -> {
                ViewerPrefs.isFitWidthEnabled = true
                invalidateOptionsMenu()
                viewPager?.adapter = null
                val pubGuid = intent.getStringExtra("pubGuid")
                val pubName = intent.getStringExtra("pubName")
                publicationViewerPresenter.changeLayout(pubGuid, pubName)
            }

            R.id.action_show_table_of_contents -> {
                val intent = Intent(applicationContext, TableOfContentsActivity::class.java)
                startActivityForResult(intent, tableOfContentsActivityCode)
            }

            R.id.action_show_section_browser -> {
                val intent = Intent(applicationContext, SectionBrowserActivity::class.java)
                startActivityForResult(intent, showSectionActivityCode)
            }

            R.id.action_toggle_markup -> {
                // The icon follows ViewerPrefs.isMarkupVisible, read after the flip. Only the
                // fragment at the pager's current position redraws its markups, and nothing is
                // redrawn when the adapter has no fragment there.
                publicationViewerPresenter.isMarkupVisible =
                    !publicationViewerPresenter.isMarkupVisible
                item.icon = getMarkupVisibilityDrawable(ViewerPrefs.isMarkupVisible)
                val currentPageFragment =
                    pageAdapter?.getItem(viewPager.currentItem)
                currentPageFragment?.redrawMarkups()
            }

            R.id.action_help -> {
                showHelp()
            }

            R.id.action_show_sn_section_picker -> {
                showSNSectionPicker()
            }

            else -> {
                // Unhandled items go to the superclass, and its result is returned.
                returnValue = super.onOptionsItemSelected(item)
            }
        }
        return returnValue
    }

    override fun onBackPressed() {
        // Back first undoes goto jumps while the presenter still holds a previous goto. Only when
        // there is none does it close the viewer, which also releases the audio.
        if (!publicationViewerPresenter.previousGoto.isBlank()) {
            publicationViewerPresenter.jumpBack(isSinglePageLayout)
        } else {
            closeViewer()
        }
    }

    override fun onPagePicked(gotoString: String) {
        // Flagged so currentItemDetermined reopens the picker after the jump. Hiding is posted to
        // the main looper, so it runs after this callback returns rather than while the picker is
        // still dispatching it.
        didPickPage = true
        Handler(Looper.getMainLooper()).post { hidePagePicker() }
        publicationViewerPresenter.gotoSectionPage(isSinglePageLayout, gotoString)
    }

    override fun onPageSelected(position: Int) {
        Dlog.d(tag, " -- onPageSelected position=$position")
        setVisiblePageFragment(position)
    }

    override fun showVersionPickerFor(publicationVersions: PublicationVersions) {
        // The chooser is shown on the main thread; the chosen version is loaded under the same
        // "pubGuid" and "pubName" extras.
        runOnUiThread {
            val versionChooserFragment = VersionChooserFragment.newInstance(publicationVersions.versions)
            versionChooserFragment.versionChooserListener = object : VersionChooserFragment.VersionChooserListener {
                override fun versionChosen(publicationVersion: PublicationVersion) {
                    val publicationGuid = intent.getStringExtra("pubGuid")
                    val pubName = intent.getStringExtra("pubName")
                    publicationViewerPresenter.loadPublicationVersion(publicationVersion, publicationGuid, pubName)
                }
            }
            versionChooserFragment.show(supportFragmentManager, "versionChooserFragment")
        }
    }

    override fun onSectionLoaded(ovSection: OVSection) {
        // Pages are built on the calling thread. Only the view change goes through runOnUiThread,
        // which runs at once on the main thread and posts otherwise.
        publicationViewerPresenter.buildPagesArray(ovSection, isSinglePageLayout)
        runOnUiThread {
            pagePickerView?.section = ovSection
        }
    }

    override fun pagesReady(ovSection: OVSection, pagesArray: ArrayList<Array<OVPage?>>) {
        // With no target yet, the first item becomes the goto, so a fresh load opens at the start.
        if (PublicationViewerModel.currentGoto == "") {
            publicationViewerPresenter.setCurrentGotoWithItemIndex(isSinglePageLayout, 0)
        }
        val isRightToLeft = !ovSection.leftToRightReading
        runOnUiThread {
            // currentGoto is saved before setData and written back after it. Whatever the adapter
            // update causes, the goto below uses the target from before.
            val currentGoto = PublicationViewerModel.currentGoto
            pageAdapter.setData(pagesArray, isDoublePageLayout)
            PublicationViewerModel.currentGoto = currentGoto
            publicationLoadingIndicator?.visibility = android.view.View.GONE
            pubViewerScrim?.setOnClickListener({ hideChrome() })
            // A section that is not read left to right turns the pager right to left.
            viewPager?.rtl = isRightToLeft
            // Refreshes the menu now that the publication, and with it the table of contents, is
            // known.
            invalidateOptionsMenu()

            publicationViewerPresenter.gotoSectionPage(
                    isSinglePageLayout, PublicationViewerModel.currentGoto)
        }
    }

    override fun currentItemDetermined(currentItemIndex: Int) {
        runOnUiThread {
            // Reattaches the adapter, which a layout change or a state save may have cleared.
            viewPager?.setAdapter(pageAdapter)
            // ViewPager does not call onPageSelected when asked for the page it already shows, so
            // the visible fragment is set here directly. Otherwise the smooth scroll triggers
            // onPageSelected, which does the same work.
            if (viewPager?.currentItem == currentItemIndex) {
                setVisiblePageFragment(currentItemIndex)
            } else {
                viewPager?.setCurrentItem(currentItemIndex, true)
            }
            // Reopens the page picker after a jump that came from it; posted so it runs after the
            // pager has moved.
            if (didPickPage) {
                didPickPage = false
                Handler(Looper.getMainLooper()).post { showPagePicker() }
            }
        }
    }

    override fun publicationNotLoaded() {
        runOnUiThread {
            // Pressing OK closes the viewer.
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_loading_publication))
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                    closeViewer()
                })
                .create()
                .show()
        }
    }

    override fun showAudioBar() {
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)
        // The bar sits just above the page picker when that is open, and at the bottom otherwise.
        if (pagePickerView.visibility == View.VISIBLE) {
            layoutParams.addRule(RelativeLayout.ABOVE, pagePickerView.id)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        audioBar.layoutParams = layoutParams
        // Hidden only when the user dismissed it and the action bar is not showing. For example, a
        // dismissed bar shows again while the action bar is open.
        audioBar.visibility = if (audioBar.didUserDismiss() && supportActionBar?.isShowing != true)
            View.GONE else View.VISIBLE
    }

    override fun shouldNotShowAudioBar() {
        audioBar.visibility = View.GONE
    }

    override fun onPageClicked() {
        toggleChrome()
    }

    override fun onPageViewed(ovPage: OVPage) {
        // The orientation label sent with the page view. Anything other than landscape, including
        // a missing configuration, counts as portrait.
        val orientation = if (resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

        // The section picker opens on a section's first and last page and closes on the others.
        // For example, in an eight-page section, pages 1 and 8 show it and pages 2 to 7 hide it.
        // With no current section, only page 1 shows it.
        if (ovPage.pageInSection == 1) {
            showSNSectionPicker()
        } else {
            if (ovPage.pageInSection == PublicationViewerModel.currentSection?.pages?.size) {
                showSNSectionPicker()
            } else {
                hideSNSectionPicker()
            }
        }

        publicationViewerPresenter.pageWasViewed(ovPage, orientation)
    }

    override fun onMarkupClicked(ovMarkup: OVMarkup, ovPage: OVPage) {
        val asset = ovMarkup.asset
        // A markup without an asset does nothing.
        if (asset != null) {
            // The type is lower-cased before it is matched against the constants, and it must not
            // be null. Types not listed below are ignored.
            val type = asset.type!!.toLowerCase()
            if (type == OVAsset.TYPE_URL) {
                publicationViewerPresenter.urlWasClicked(ovPage, ovMarkup)

                val intent = Intent(this, UrlAssetViewActivity::class.java)
                intent.putExtra("url", asset.value)
                startActivity(intent)
            } else if (type == OVAsset.TYPE_EMAIL) {
                publicationViewerPresenter.emailWasClicked(ovPage, ovMarkup)
                val emailIntent = Intent(Intent.ACTION_VIEW)
                // The asset value becomes a mailto URI, opened by whatever app handles ACTION_VIEW
                // for it.
                emailIntent.data = Uri.parse("mailto:" + asset.value)
                startActivity(emailIntent)
            } else if (type == OVAsset.TYPE_GOTO) {
                // Goto markups record the click, then jump inside the publication without leaving
                // the viewer.
                val gotoString = asset.value
                publicationViewerPresenter.gotoWasClicked(ovPage, ovMarkup)
                publicationViewerPresenter.gotoSectionPage(isSinglePageLayout, gotoString)
            } else if (type == OVAsset.TYPE_HTML) {
                val pubPath = publicationViewerPresenter.publicationDirectory.path
                // The asset value is a path relative to the publication directory. getHtmlFilePath
                // picks the file using the orientation and the is_phone resource.
                val fullPath = File(pubPath, asset.value)
                val htmlFilePath = asset.getHtmlFilePath(
                    fullPath, ovMarkup,
                    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                    resources.getBoolean(R.bool.is_phone))

                // The HTML opens only when a file was found and the publication is loaded.
                // "ovAsset" carries the asset that slideShowClickAssetRef names in the
                // publication's asset map.
                if (htmlFilePath != null) {
                    val publication = publicationViewerPresenter.publication

                    if (publication != null) {
                        val intent = Intent(this, HtmlBundleActivity::class.java)
                        intent.putExtra("url", "file://$htmlFilePath")
                        intent.putExtra("ovAsset", publication.assetMap[ovMarkup.slideShowClickAssetRef])
                        intent.putExtra("pubDirPath", pubPath)
                        startActivity(intent)

                        // Analytics receive the path with the bundle folder cut off. For example,
                        // "/pub/b" with "/pub/b/land.html" gives "/land.html".
                        publicationViewerPresenter.htmlClicked(ovPage, ovMarkup,
                            htmlFilePath.toString().replace(fullPath.toString(), ""))
                    }
                }
            } else if (type == OVAsset.TYPE_SLIDESHOW) {
                // Only full-screen slideshows open the gallery, starting at slide 0; other
                // slideshows do nothing here.
                if (ovMarkup.asset?.isSlideShowFullScreen == true) {
                    val intent = Intent(this, GalleryActivity::class.java)
                    intent.putExtra("ovAsset", ovMarkup.asset)
                    intent.putExtra("slideIndex", 0)
                    intent.putExtra("pubDirPath",
                        publicationViewerPresenter.publicationDirectory.path)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Flips only the action bar. The audio bar check follows because the audio bar's visibility
     * depends on whether the action bar is showing.
     */
    private fun toggleChrome() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            if (actionBar.isShowing) {
                actionBar.hide()
            } else {
                actionBar.show()
            }
        }
        publicationViewerPresenter.shouldShowAudioBar()
    }

    /**
     * Hides the action bar, the page picker, the scrim and the section picker, then re-checks the
     * audio bar against the new action bar state.
     */
    fun hideChrome() {
        val actionBar = supportActionBar
        actionBar?.hide()
        pagePickerView?.visibility = View.GONE
        pubViewerScrim?.visibility = View.GONE
        hideSNSectionPicker()
        publicationViewerPresenter.shouldShowAudioBar()
    }

    /**
     * Each time it opens, the picker is given the current section, scrolled to the current page
     * and connected to this activity as its listener.
     */
    fun showPagePicker() {
        pubViewerScrim?.visibility = View.VISIBLE
        pagePickerView?.section = publicationViewerPresenter.currentSection
        pagePickerView?.visibility = View.VISIBLE
        pagePickerView?.pagePickerViewListener = this
        pagePickerView?.scrollToCurrentPosition()
    }

    private fun hidePagePicker() {
        pubViewerScrim?.visibility = View.GONE
        // Clearing the section drops the picker's pages until it opens again.
        pagePickerView?.section = null
        pagePickerView?.visibility = View.GONE
    }

    /**
     * Unlike toggleChrome, this does not re-check the audio bar.
     */
    private fun hideBar() {
        val actionBar = supportActionBar
        actionBar?.let { if (it.isShowing) it.hide() }
    }

    /**
     * hidePagePicker turns the shared scrim off, so it must run before the scrim is turned on
     * again. When snSectionPicker is null, nothing changes.
     */
    private fun showSNSectionPicker() {
        val picker = snSectionPicker
        picker?.let {
            hideBar()
            hidePagePicker()
            pubViewerScrim?.visibility = View.VISIBLE
            picker.visibility = View.VISIBLE
            picker.onSectionPickedListener = this
        }
    }

    /**
     * The scrim is shared with the page picker, so this hides it even while the page picker is
     * open.
     */
    private fun hideSNSectionPicker() {
        val picker = snSectionPicker
        picker?.let {
            pubViewerScrim?.visibility = View.GONE
            picker.visibility = View.GONE
        }
    }

    /**
     * For each adapter position, the given one gets onVisible, its two neighbours get onDeck, and
     * the rest are disposed. For example, with 5 items and position 2, item 2 is visible, 1 and 3
     * are on deck, and 0 and 4 are disposed. onVisible is posted, so it runs after this loop and
     * the current pager callback.
     */
    fun setVisiblePageFragment(position: Int) {
        for (i in 0 until pageAdapter.count) {
            if (i == position) {
                Handler(Looper.getMainLooper()).post {
                    pageAdapter.getItem(position)?.onVisible()
                }
            } else {
                when (i) {
                    (position + 1) -> {
                        pageAdapter.getItem(position + 1)?.onDeck()
                    }

                    (position - 1) -> {
                        pageAdapter.getItem(position - 1)?.onDeck()
                    }

                    else -> {
                        val pageFragment = pageAdapter.getItem(i)
                        if (pageFragment != null) {
                            pageFragment.dispose()
                        }
                    }
                }
            }
        }
        // Then records this position as the current goto through the presenter.
        publicationViewerPresenter.setCurrentGotoWithItemIndex(isSinglePageLayout, position)
    }

    /**
     * Stops the shared Jukebox, ends the presenter and releases the audio bar before finishing.
     * Home, back without jump history and the load-error dialog all close the viewer through here.
     */
    fun closeViewer() {
        Jukebox.dispose()
        publicationViewerPresenter.finish()
        audioBar.dispose()
        finish()
    }

    private fun getMarkupVisibilityDrawable(isMarkupVisible: Boolean):
            Drawable {
        val drawableId = if (isMarkupVisible) R.drawable.icon_visibility else
            R.drawable.icon_visiblility_off
        // The !! makes a missing drawable fail at once instead of leaving the item without an
        // icon.
        return ContextCompat.getDrawable(this, drawableId)!!
    }

    /**
     * Required by OnPageChangeListener; only page selection is used.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * A section picked in the section picker is handled as a goto like any other.
     */
    override fun onSNSectionPicked(gotoString: String) {
        publicationViewerPresenter.gotoSectionPage(isSinglePageLayout, gotoString)
    }

    /**
     * Opens the help page named by AppPropertiesManager.helpName in UrlAssetViewActivity, with its
     * toolbar shown and the localized help title.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun showHelp() {
        val url = HelpPageManager.getHelpUrl(AppPropertiesManager.helpName)
        val title = getString(R.string.help)

        val intent = Intent(this, UrlAssetViewActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("showToolbar", true)
        intent.putExtra("title", title)
        startActivity(intent)
    }
}
