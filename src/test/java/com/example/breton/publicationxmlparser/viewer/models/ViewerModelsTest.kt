/*
 * Checks three model classes without a viewer. The first is OVAsset.getHtmlFilePath, which picks
 * an HTML file in a bundle from the markup's paths and then from file names. The second is the
 * image files an OVPage derives from its source page, and the third is whether parsed models, a
 * section and a version come back intact from a Parcel. The parcel tests parse the sample
 * publication's index.xml and write each model through roundTrip, as an intent or fragment
 * argument would carry it.
 */
package com.example.breton.publicationxmlparser.viewer.models

import android.graphics.Point
import android.os.Parcel
import android.os.Parcelable
import com.example.breton.publicationxmlparser.versions.PublicationVersion
import com.example.breton.publicationxmlparser.viewer.PublicationXmlParser
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSourcePage
import com.example.breton.publicationxmlparser.viewer.models.tableOfContents.TableOfContents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ViewerModelsTest {

    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun htmlFilePathTakesTheMarkupPathsThenTheNamingConventions() {
        val bundle = tmp.newFolder("bundle")
        // add creates any parent folders, so nested names such as "paths/default.html" work. It
        // returns the file it wrote.
        fun add(name: String) = File(bundle, name).apply { parentFile!!.mkdirs(); writeText("<html/>") }
        val asset = OVAsset()
        val markup = OVMarkup()
        // This asks with both flags true and gives the found path relative to the bundle, or null
        // if nothing is found.
        fun phoneLandscape() = asset.getHtmlFilePath(bundle, markup, true, true)?.relativeTo(bundle)?.path

        // An empty bundle gives null.
        assertNull(phoneLandscape())
        // Any conventional name, then default/index and the device and orientation names, most
        // specific last here.
        add("tablet.html")
        // With a single file, any HTML file is taken.
        assertEquals("tablet.html", phoneLandscape())
        for (name in listOf("index.htm", "default.html", "landscape.htm", "phone.html", "phone-landscape.html")) {
            add(name)
            // Each newly added name wins over every file added before it. That ranks index.htm
            // over tablet.html, and so on up to phone-landscape.html, which ranks highest.
            assertEquals(name, phoneLandscape())
        }
        // With both flags false the result is tablet.html, even though index.htm and default.html
        // are also there.
        assertEquals("tablet.html", asset.getHtmlFilePath(bundle, markup, false, false)?.name)

        // The markup's paths come first: the default path, then the device's own path. A blank
        // landscape path falls back to the portrait one; a missing landscape file does not.
        markup.defaultRelativeHtmlFilePath = add("paths/default.html").relativeTo(bundle).path
        // The markup's default path wins over every conventional file in the bundle.
        assertEquals("paths/default.html", phoneLandscape())
        markup.phonePortraitRelativeHtmlFilePath = add("paths/phone-portrait.html").relativeTo(bundle).path
        // A device path set on the markup outranks its default path.
        assertEquals("paths/phone-portrait.html", phoneLandscape())
        markup.phoneLandscapeRelativeHtmlFilePath = "paths/missing.html"
        // The landscape path names a file that is not there, so the result drops past the portrait
        // path to paths/default.html.
        assertEquals("paths/default.html", phoneLandscape())
        markup.phoneLandscapeRelativeHtmlFilePath = add("paths/phone-landscape.html").relativeTo(bundle).path
        // An existing landscape file outranks both the portrait and the default path.
        assertEquals("paths/phone-landscape.html", phoneLandscape())
    }

    @Test
    fun pageFilesLieInTheSourcePageFolder() {
        val page = OVPage().apply {
            pathToPubFolder = "/pubs/guid"
            sourcePage = OVSourcePage().apply {
                name = "p1"
                jpg.name = "page1.jpg"
                thumbnail.path = "/pubs/guid/p1/page1_thumb.jpg"
            }
        }
        // Each file lies in pathToPubFolder plus the source page name, and is named from the jpg's
        // base name and a suffix: "page1" gives page1_HIRES.jpg.
        assertEquals(File("/pubs/guid/p1/page1_HIRES.jpg"), page.hiresJpegFile)
        assertEquals(File("/pubs/guid/p1/page1_PREVIEW.jpg"), page.previewJpegFile)
        assertEquals(File("/pubs/guid/p1/page1_SPREAD.jpg"), page.spreadJpegFile)
        assertEquals(File("/pubs/guid/p1/page1_SPREAD_PREVIEW.jpg"), page.spreadPreviewJpegFile)
        // The thumbnail is the thumbnail path as given, with no suffix added.
        assertEquals(File("/pubs/guid/p1/page1_thumb.jpg"), page.thumbnailFile)
    }

    /** Written and read back the way Android does for intent extras and fragment arguments. */
    private fun <T : Parcelable> roundTrip(value: T): T {
        // The parcel is recycled in finally, whether the read returns or throws.
        val parcel = Parcel.obtain()
        try {
            // writeParcelable writes the class name too, which readParcelable needs, along with
            // the class loader, to create the object again.
            parcel.writeParcelable(value, 0)
            // This rewinds to the start so the read begins where the write began.
            parcel.setDataPosition(0)
            return parcel.readParcelable(javaClass.classLoader)!!
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun modelsPassedInIntentsAndArgumentsSurviveAParcel() {
        // The path is relative, so the test has to run from the project folder that holds stubs.
        val dir = File("stubs/content/publications/sample-ltr-0001")
        val publication = PublicationXmlParser().parse(File(dir, "index.xml"), dir.absolutePath)

        // assetMap is keyed by asset id.
        val slideshow = roundTrip(publication.assetMap["a-ss-fade"]!!)
        assertEquals(listOf("slide-show", "fade", "left"), listOf(slideshow.type, slideshow.slideShowEffect, slideshow.slideShowDirection))
        assertEquals(listOf(0.5f, 2f), listOf(slideshow.slideShowTransitionDuration, slideshow.slideShowVisibleTime))
        // The colour is compared with the unparcelled asset rather than with a literal.
        assertEquals(publication.assetMap["a-ss-fade"]!!.slideShowColor, slideshow.slideShowColor)
        assertEquals(listOf(true, false), listOf(slideshow.isSlideShowFullScreen, slideshow.isSlideShowFullScreenOnly))
        assertEquals(listOf("media/slide1.jpg", "media/slide2.jpg", "media/slide3.jpg"), slideshow.slideShowItems.map { it.ovAsset.value })
        assertEquals("Slide one", slideshow.slideShowItems[0].captionTitle)

        val front = publication.sections[0]
        // Index 1 is the second page of the Front section, so pageInPub and pageInSection are both
        // 2.
        val page = roundTrip(front.pages[1])
        assertEquals(listOf(2, 2, 800), listOf(page.pageInPub, page.pageInSection, page.sourcePage!!.jpg.width))
        // Matching file paths show that the folder and source page names the paths come from
        // survive the parcel.
        assertEquals(front.pages[1].hiresJpegFile, page.hiresJpegFile)
        assertEquals(front.pages[1].thumbnailFile, page.thumbnailFile)
        val markup = page.markups[0]
        assertEquals(listOf(100, 150, 600, 200), listOf(markup.x, markup.y, markup.width, markup.height))
        assertEquals("Media:2", markup.asset!!.value)
        // Point 2 is (700, 350), that is x + width = 100 + 600 and y + height = 150 + 200.
        assertEquals(Point(700, 350), markup.polygonPointList[2])
        // The second markup's asset keeps its id through the parcel too.
        assertEquals("a-picture", roundTrip(front.pages[1].markups[1]).asset!!.id)

        // A section keeps its name, sides and contents; its pages do not travel.
        val section: OVSection = roundTrip(front)
        assertEquals(listOf("Front", "right"), listOf(section.name, section.firstPageSide))
        assertEquals(listOf("Cover", "HTML bundles"), section.tableOfContents!!.entryList!!.map { it.title })
        assertEquals(front.tableOfContents!!.tintColor, section.tableOfContents!!.tintColor)
        // The pages are not written to the parcel, so the section comes back with none.
        assertEquals(0, section.pages.size)
        // A contents list whose tint flag was never set keeps it unset.
        assertNull(roundTrip(TableOfContents()).usingTintColor)

        val version = roundTrip(PublicationVersion.makeIndexVersion())
        assertEquals(listOf("index", "index.xml", "index.xml"), listOf(version.projectName, version.fileName, version.originalFileName))
        // An index version comes back enabled.
        assertEquals(true, version.enabled)
    }
}
