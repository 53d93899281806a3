/*
 * Drives a publication viewer: it loads a publication version, turns "section:page" goto strings
 * into sections and pager item indexes, and logs page views and markup clicks to analytics. Most
 * work is queued on threadPool, so most view callbacks arrive from pool threads, and a null pool
 * makes those calls do nothing. The loaded publication, version, current section, current and
 * saved gotos and the resume flag are read from PublicationViewerModel itself rather than the
 * injected instance, so they outlive this presenter until finish clears them. Loading must come
 * first: the analytics calls return early, and gotoSectionPage reports publicationNotLoaded, while
 * nothing is loaded.
 */
package com.example.breton.publicationxmlparser.viewer

import com.example.breton.publicationxmlparser.analytics.AnalyticsManager
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.versions.PublicationVersion
import com.example.breton.publicationxmlparser.viewer.audio.Jukebox
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPublication
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PublicationViewerPresenter(
    val view: PublicationViewerView,
    private val publicationViewerModel: PublicationViewerModel,
    private val publicationAnalyticsModel: PublicationAnalyticsModel,
    private val threadPool: ExecutorService? = Executors.newCachedThreadPool()
) : Jukebox.OnTrackChangedListener {

    var askedAboutResuming: Boolean
        get() = PublicationViewerModel.askedAboutResuming
        set(value) {
            PublicationViewerModel.askedAboutResuming = value
        }

    val currentSection: OVSection?
        get() = PublicationViewerModel.currentSection
    val publicationDirectory: File
        get() = publicationViewerModel.publicationDirectory

    val publication: OVPublication?
        get() = PublicationViewerModel.publication

    val publicationVersion: PublicationVersion?
        get() = PublicationViewerModel.publicationVersion

    /**
     * Backed by the model's savedGoto: gotoWasClicked stores the goto being left, and jumpBack
     * uses it and then clears it.
     */
    var previousGoto: String
            get() = PublicationViewerModel.savedGoto
            set(value) { PublicationViewerModel.savedGoto = value }

    /**
     * Kept in ViewerPrefs rather than the model, so finish leaves it unchanged.
     */
    var isMarkupVisible: Boolean
            get() = ViewerPrefs.isMarkupVisible
            set(value) { ViewerPrefs.isMarkupVisible = value }

    /**
     * Start of the current page view in epoch milliseconds; pageWasViewed measures the duration
     * from it and then resets it.
     */
    private var mark = System.currentTimeMillis()

    init {
        // Construction alone subscribes, so the audio bar is rechecked on every track change.
        Jukebox.addOnTrackChangedListener(this)
    }

    /**
     * Builds one pager item per page in single-page layout, or one left/right pair per spread
     * otherwise, where either side may be null; the list reaches pagesReady from a pool thread.
     */
    fun buildPagesArray(ovSection: OVSection, isSinglePageLayout: Boolean) {
        threadPool?.execute {
            val pagesArray = arrayListOf<Array<OVPage?>>()

            if (isSinglePageLayout) {
                ovSection.pages.forEach {
                    val array = arrayOf<OVPage?>(it)
                    pagesArray.add(array)
                }
            } else {
                ovSection.pageSpreads.forEach {
                    val array = arrayOf(it.left, it.right)
                    pagesArray.add(array)
                }
            }

            view.pagesReady(ovSection, pagesArray)
        }
    }

    /**
     * Writes currentGoto as "<section>:<page>" for the pager item at currentIndex; nothing is
     * written while no section is current.
     */
    fun setCurrentGotoWithItemIndex(isSinglePageLayout: Boolean, currentIndex: Int) {
        PublicationViewerModel.currentSection?.let { section ->
            val sectionName = section.name
            var pageIndex = 1
            if (isSinglePageLayout) {
                pageIndex = section.pages[currentIndex].pageInSection
                // A pageInSection of 0 falls back to pageInPub.
                if (pageIndex == 0) {
                    pageIndex = section.pages[currentIndex].pageInPub
                }
            }
            else {
                val leftPage = section.pageSpreads[currentIndex].left
                val rightPage = section.pageSpreads[currentIndex].right

                // The left page wins and the right is used only when left is null; a spread with
                // neither keeps page 1. For example, section "Intro" with a null left page and a
                // right pageInSection of 5 gives "Intro:5".
                if (leftPage != null) {
                    pageIndex = leftPage.pageInSection
                    if (pageIndex == 0) {
                        pageIndex = leftPage.pageInPub
                    }
                }
                else if (rightPage != null) {
                    pageIndex = rightPage.pageInSection
                    if (pageIndex == 0) {
                        pageIndex = rightPage.pageInPub
                    }
                }
            }

            PublicationViewerModel.currentGoto = sectionName + ":" + pageIndex
        }
    }

    fun loadPublication(guid: String, name:String) {
        threadPool?.execute {
            // Exactly one version loads at once; zero or several versions both go to the version
            // picker.
            val pubVersions = publicationViewerModel.getPubVersions()
            if(pubVersions.versions.size == 1)
                loadPublicationVersion(pubVersions.versions[0], guid, name)
            else
                view.showVersionPickerFor(pubVersions)
        }
    }

    fun loadPublicationVersion(version: PublicationVersion, guid: String, name: String) {
        threadPool?.execute {
            try {
                val pub = publicationViewerModel.loadPubVersion(version, guid, name)
                // A section restored from earlier state reopens; otherwise the first section is
                // shown, and a publication with no sections throws here and lands in the generic
                // catch.
                view.onSectionLoaded(PublicationViewerModel.currentSection ?: pub.sections[0])
            } catch (exception: PublicationNotFoundException) {
                view.publicationNotLoaded()
            } catch (exception: Exception) {
                // A missing or broken index.xml fails the parse.
                view.publicationNotLoaded()
            }
        }
    }

    fun gotoSectionPage(isSinglePageLayout: Boolean, gotoString: String) {
        val pub = publication
        var sectionOV: OVSection? =  PublicationViewerModel.currentSection
        // gotoString has the form "<section name>:<page>"
        val gotoSplat = gotoString.split(":")

        if (pub == null) {
            view.publicationNotLoaded()
            return
        } else if (gotoSplat.size == 2) {
            val sectionName = gotoSplat[0]
            // A non-numeric page part throws NumberFormatException here, on the caller's thread.
            val pageNumber = gotoSplat[1].toInt()
            // Recorded before the section is resolved, so it holds even when the view then loads a
            // new section.
            PublicationViewerModel.currentGoto = gotoString

            // A name match keeps the current section, and like the lookup it ignores case.
            // When a new section is found, only onSectionLoaded is called and no item index is
            // computed. An unknown name falls through and resolves the page against the current
            // section.
            if (!sectionName.equals(sectionOV?.name, true)) {
                sectionOV = pub.sections.find { it.name.equals(sectionName, true) }

                if (sectionOV != null) {
                    PublicationViewerModel.currentSection = sectionOV
                    view.onSectionLoaded(sectionOV)
                    return
                }
            }

            // Finds the page's index inside the current section off the calling thread and reports
            // it.
            threadPool?.execute {
                val currentItemIndex = determineCurrentItemIndex(isSinglePageLayout, pageNumber)
                view.currentItemDetermined(currentItemIndex)
            }
        }
    }

    fun publicationHasMultipleSections(): Boolean {
        val sections = publication?.sections ?: return false
        return sections.size > 1
    }

    fun jumpBack(isSinglePageLayout: Boolean) {
        threadPool?.execute {
            // With nothing saved, this jumps to page 1 of the current section; clearing afterwards
            // means a second jump also falls back to page 1.
            if(previousGoto.isBlank())
                previousGoto = "${PublicationViewerModel.currentSection?.name}:1"
            gotoSectionPage(isSinglePageLayout, previousGoto)
            previousGoto = ""
        }
    }

    fun changeLayout(guid: String, name: String) {
        val ver = publicationVersion
        if (ver != null)
            // loadPublicationVersion queues its own task, so this queues twice; the view hears
            // publicationNotLoaded when no version is loaded.
            threadPool?.execute { loadPublicationVersion(ver, guid, name) }
        else
            view.publicationNotLoaded()
    }

    fun pageWasViewed(ovPage: OVPage, orientation: String) {
        // Without a loaded publication, version and section, neither the analytics nor the last
        // page viewed is written.
        val ovPublication = publication ?: return
        val ovPubVersion = publicationVersion ?: return
        val ovSection = PublicationViewerModel.currentSection ?: return

        threadPool?.execute {
            // For example, a mark of 10,000 and a current time of 14,500 give a duration of 4,500
            // ms.
            val time = System.currentTimeMillis() - mark
            publicationAnalyticsModel.pageViewed(
                ovPublication,
                ovPubVersion,
                ovSection,
                ovPage,
                orientation,
                duration = time
            )
            publicationViewerModel.setLastPageViewed(ovPage)
            // Resetting after logging makes the next view measure from this one.
            mark = System.currentTimeMillis()
        }
    }

    fun urlWasClicked(ovPage: OVPage, ovMarkup: OVMarkup) {
        val ovPublication = publication ?: return
        val ovPubVersion = publicationVersion ?: return
        val ovSection = PublicationViewerModel.currentSection ?: return
        // A markup without an asset logs an empty URL.
        val clickedUrl = ovMarkup.asset?.value ?: ""

        threadPool?.execute {
            publicationAnalyticsModel.logAnalyticsEvent(
                AnalyticsManager.URLClickEvent,
                ovPublication,
                ovPubVersion,
                ovSection,
                ovPage,
                ovMarkup,
                hashMapOf(AnalyticsManager.URLKey to clickedUrl)
            )
        }
    }

    fun emailWasClicked(ovPage: OVPage, ovMarkup: OVMarkup) {
        val ovPublication = publication ?: return
        val ovPubVersion = publicationVersion ?: return
        val ovSection = PublicationViewerModel.currentSection ?: return
        val clickedEmail = ovMarkup.asset?.value ?: ""

        threadPool?.execute {
            publicationAnalyticsModel.logAnalyticsEvent(
                AnalyticsManager.EmailClickEvent,
                ovPublication,
                ovPubVersion,
                ovSection,
                ovPage,
                ovMarkup,
                hashMapOf(AnalyticsManager.EmailAddressKey to clickedEmail)
            )
        }
    }

    fun gotoWasClicked(ovPage: OVPage, ovMarkup: OVMarkup) {
        val ovPublication = publication ?: return
        val ovPubVersion = publicationVersion ?: return
        val ovSection = PublicationViewerModel.currentSection ?: return
        val clickedGoTo = ovMarkup.asset?.value ?: ""
        // Saves where the reader was before following the link, so jumpBack can return there.
        previousGoto = PublicationViewerModel.currentGoto

        threadPool?.execute {
            publicationAnalyticsModel.logAnalyticsEvent(
                AnalyticsManager.GoToClickEvent,
                ovPublication,
                ovPubVersion,
                ovSection,
                ovPage,
                ovMarkup,
                hashMapOf(AnalyticsManager.GoToPageKey to clickedGoTo)
            )
        }
    }

    fun htmlClicked(ovPage: OVPage, ovMarkup: OVMarkup, value: String) {
        val ovPublication = publication ?: return
        val ovPubVersion = publicationVersion ?: return
        val ovSection = PublicationViewerModel.currentSection ?: return
        threadPool?.execute {
            publicationAnalyticsModel.logAnalyticsEvent(
                    AnalyticsManager.HTMLBundleClickEvent,
                    ovPublication,
                    ovPubVersion,
                    ovSection,
                    ovPage,
                    ovMarkup,
                    hashMapOf(AnalyticsManager.HTMLBundleKey to value)
            )
        }
    }

    /**
     * Hands a markup's MARKUP_EVENT on to the analytics. The markup views leave ovMarkup.ovPage
     * unset, so the page is the current section's page that holds the markup.
     */
    fun markupEventReceived(eventType: String, ovMarkup: OVMarkup, info: Map<String, String?>) {
        val ovPublication = publication ?: return
        val ovPubVersion = publicationVersion ?: return
        val ovSection = PublicationViewerModel.currentSection ?: return
        // Uses the markup's own page, else the first current-section page whose markups contain
        // it; with no match nothing is logged.
        val ovPage = ovMarkup.ovPage ?: ovSection.pages.find { it.markups.contains(ovMarkup) } ?: return

        threadPool?.execute {
            publicationAnalyticsModel.logAnalyticsEvent(
                eventType,
                ovPublication,
                ovPubVersion,
                ovSection,
                ovPage,
                ovMarkup,
                info.mapValues { it.value ?: "" }
            )
        }
    }

    /**
     * Turns a page number into a pager item index.
     */
    private fun determineCurrentItemIndex(isSinglePageLayout: Boolean, pageIn: Int): Int {
        var index = 0

        if (isSinglePageLayout)
            // Single-page items are 0-based, so page 3 becomes item 2; the result is not checked
            // against the section's size.
            index = pageIn - 1
        else
            PublicationViewerModel.currentSection?.let { section ->
                section.pageSpreads
                    .onEachIndexed { iterIndex, pageSpread ->
                        val spreadPages = listOf(
                            pageSpread.left,
                            pageSpread.right
                        ).filterNotNull()

                        for (page in spreadPages) {
                            if ((page.pageInSection == pageIn || page.pageInPub == pageIn)) {
                                index = iterIndex
                            }
                        }
                    }
            }
        return index
    }

    /**
     * Read from StorefrontPrefs by publication guid.
     */
    fun getLastPageViewed(guid: String) = StorefrontPrefs.getLastPageViewed(guid)
    /**
     * The track details are ignored; each change just rechecks the audio bar.
     */
    override fun onTrackChanged(file: File, newTitle: String, duration: Int) { shouldShowAudioBar() }

    /**
     * Clears the shared viewer state so the next publication starts without a restored section,
     * goto or resume prompt; markup visibility is kept.
     */
    fun finish() {
        PublicationViewerModel.publication = null
        PublicationViewerModel.currentSection = null
        PublicationViewerModel.publicationVersion = null
        PublicationViewerModel.currentGoto = ""
        PublicationViewerModel.savedGoto = ""
        PublicationViewerModel.askedAboutResuming = false
    }

    fun shouldShowAudioBar() {
        // The bar shows only while a track is loaded and the app is set to play audio
        // continuously.
        if (Jukebox.currentFile != null && AppPropertiesManager.audioPlaysContinuously)
            view.showAudioBar()
        else
            view.shouldNotShowAudioBar()
    }
}
