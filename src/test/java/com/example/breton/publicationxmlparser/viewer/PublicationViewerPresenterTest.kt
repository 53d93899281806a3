package com.example.breton.publicationxmlparser.viewer

import com.example.breton.publicationxmlparser.versions.PublicationVersions
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PublicationViewerPresenterTest {

    /** Records what the presenter asks of the screen. */
    private class RecordingView : PublicationViewerView {
        val calls = mutableListOf<String>()
        override fun pagesReady(ovSection: OVSection, pagesArray: ArrayList<Array<OVPage?>>) { calls += "pages ${ovSection.name}" }
        override fun currentItemDetermined(currentItemIndex: Int) { calls += "item $currentItemIndex" }
        override fun onSectionLoaded(ovSection: OVSection) { calls += "section ${ovSection.name}" }
        override fun publicationNotLoaded() { calls += "not loaded" }
        override fun showVersionPickerFor(publicationVersions: PublicationVersions) { calls += "versions" }
        override fun showAudioBar() {}
        override fun shouldNotShowAudioBar() {}
    }

    /** Runs the presenter's background work at once, on the calling thread. */
    private object Direct : AbstractExecutorService() {
        override fun execute(command: Runnable) = command.run()
        override fun shutdown() {}
        override fun shutdownNow(): MutableList<Runnable> = mutableListOf()
        override fun isShutdown() = false
        override fun isTerminated() = false
        override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
    }

    @Test
    fun gotoTakesSectionAndPageIgnoresBadGotosAndJumpsBack() {
        val view = RecordingView()
        val presenter = PublicationViewerPresenter(view,
            PublicationViewerModel(File("stubs/content/publications/sample-ltr-0001")), PublicationAnalyticsModel(), Direct)
        presenter.finish()
        fun goto(single: Boolean, goto: String): List<String> {
            view.calls.clear()
            presenter.gotoSectionPage(single, goto)
            return view.calls.toList()
        }

        assertEquals(listOf("not loaded"), goto(true, "Front:2"))
        view.calls.clear()
        presenter.loadPublication("sample-ltr-0001", "")
        assertEquals(listOf("section Front"), view.calls)

        // "section:page": page n of the current section is item n - 1; another section (any case)
        // is loaded first, and the viewer then asks again.
        assertEquals(listOf("item 2"), goto(true, "Front:3"))
        assertEquals(listOf("section Media"), goto(true, "media:2"))
        assertEquals(listOf("item 1"), goto(true, PublicationViewerModel.currentGoto))
        // In spreads ([4|5] [6|-]) the item is the spread that holds the page.
        assertEquals(listOf("item 1"), goto(false, "Media:3"))

        // Gotos that are not "section:page" are ignored.
        assertEquals(emptyList<String>(), goto(true, "Media"))
        assertEquals(emptyList<String>(), goto(true, "Media:1:2"))
        assertEquals("Media:3", PublicationViewerModel.currentGoto)

        // A goto markup remembers where it was followed from, and jump back returns there once.
        val page = presenter.publication!!.sections[1].pages[2]
        presenter.gotoWasClicked(page, page.markups.last())
        assertEquals("section Front", goto(true, "Front:1").single())
        view.calls.clear()
        presenter.jumpBack(true)
        assertEquals(listOf("section Media"), view.calls)
        assertEquals(listOf("item 2"), goto(true, PublicationViewerModel.currentGoto))
        // With nothing to return to, jump back goes to page 1 of the section.
        view.calls.clear()
        presenter.jumpBack(true)
        assertEquals(listOf("item 0"), view.calls)

        presenter.finish()
    }
}
