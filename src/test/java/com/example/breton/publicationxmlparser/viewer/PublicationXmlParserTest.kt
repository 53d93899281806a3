/*
 * Parses two kinds of publication folders with PublicationXmlParser and checks the model it
 * returns: a small fixture under src/test/resources and the two sample publications under stubs.
 * Each test passes index.xml together with the folder path that page files are resolved against.
 * It then inspects the sections, pages, spreads, markups, assets and tables of contents of the
 * returned OVPublication.
 */
package com.example.breton.publicationxmlparser.viewer

import android.graphics.Color
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPublication
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PublicationXmlParserTest {

    /**
     * This path is relative, so it resolves against the working directory of the test run, and
     * parse receives the same relative path as its base.
     */
    private val pubFolder = File("src/test/resources/publication")

    @Test
    fun parsesSectionsPagesAndTableOfContents() {
        val publication = PublicationXmlParser().parse(File(pubFolder, "index.xml"), pubFolder.path)

        assertEquals("Test Issue", publication.name)
        assertTrue(publication.leftToRightReading)
        assertEquals(listOf("Intro", "Back"), publication.sections.map { it.name })

        val intro = publication.sections[0]
        // pageInSection counts from 1 inside each section.
        assertEquals(listOf(1, 2), intro.pages.map { it.pageInSection })
        assertEquals("p1", intro.pages[0].sourcePage!!.name)
        // The high-resolution image sits in a folder named after the source page, here p1, under
        // the folder passed to parse.
        assertEquals(File(pubFolder, "p1/page1_HIRES.jpg"), intro.pages[0].hiresJpegFile)
        assertEquals(1, intro.pages[0].markups.size)
        assertEquals("url", intro.pages[0].markups[0].asset!!.type)
        // A left first page pairs pages one and two in one spread.
        assertEquals(1, intro.pageSpreads.size)
        assertEquals(intro.pages[1], intro.pageSpreads[0].right)

        // The fixture's table of contents has exactly one entry, and single fails if there are
        // none or several.
        val entry = intro.tableOfContents!!.entryList!!.single()
        assertEquals(2, entry.pageInSection)
        assertTrue(entry.isShowingThumbnail && entry.isShowingTitle)
        assertEquals("Second", entry.title)

        // pageInPub keeps counting across sections: Intro holds pages 1 and 2, so the first page
        // of Back is 3.
        assertEquals(listOf(3), publication.sections[1].pages.map { it.pageInPub })
    }

    @Test
    fun readsTheSamplesReadingDirectionSectionsSpreadsAndTableOfContents() {
        fun parse(guid: String): OVPublication {
            val dir = File("stubs/content/publications/$guid")
            return PublicationXmlParser().parse(File(dir, "index.xml"), dir.path)
        }
        // Renders each spread as left|right by pageInPub, with - for an empty side, so a lone
        // right-hand page reads -|1.
        fun spreads(section: OVSection) = section.pageSpreads.map { "${it.left?.pageInPub ?: "-"}|${it.right?.pageInPub ?: "-"}" }

        val ltr = parse("sample-ltr-0001")
        assertTrue(ltr.leftToRightReading && ltr.sections.all { it.leftToRightReading })
        // Destructuring takes the first two sections in the order they were parsed.
        val (front, media) = ltr.sections
        assertEquals(listOf("Front", "Media"), listOf(front.name, media.name))
        assertEquals(listOf(1, 2, 3), front.pages.map { it.pageInSection })
        // Front starts on the right, Media on the left.
        assertEquals(listOf("-|1", "2|3"), spreads(front))
        // Media continues the publication count at 4, and its three pages leave page 6 alone on
        // the left.
        assertEquals(listOf("4|5", "6|-"), spreads(media))

        val contents = front.tableOfContents!!
        assertEquals(true, contents.usingTintColor)
        // The parsed tint is compared as a fully opaque ARGB int.
        assertEquals(Color.argb(255, 40, 90, 160), contents.tintColor)
        // Only two of Front's three pages have entries, and they are listed in page order.
        assertEquals(listOf(1, 3), contents.entryList!!.map { it.pageInSection })
        assertEquals(listOf("Cover", "HTML bundles"), contents.entryList!!.map { it.title })
        assertNull(media.tableOfContents)

        // Markups point at their assets; slide show items at theirs, without the removed one.
        assertEquals("Media:2", front.pages[1].markups[0].asset!!.value)
        assertEquals(4, front.pages[1].markups[0].polygonPointList.size)
        // Slide show items keep their order from the file, and each one's value is the media path
        // as written.
        assertEquals(listOf("media/slide1.jpg", "media/slide2.jpg", "media/slide3.jpg"),
            ltr.assetMap["a-ss-fade"]!!.slideShowItems.map { it.ovAsset.value })
        // Unlike hiresJpegFile in the first test, the thumbnail is compared with an absolute path.
        assertEquals(File("stubs/content/publications/sample-ltr-0001/p1/page1_thumb.jpg").absolutePath,
            front.pages[0].thumbnailFile.path)

        val rtl = parse("sample-rtl-0002")
        assertFalse(rtl.leftToRightReading || rtl.sections[0].leftToRightReading)
        // Reading right to left, page 1 still stands alone on the right, and with four pages the
        // last one stands alone on the left.
        assertEquals(listOf("-|1", "2|3", "4|-"), spreads(rtl.sections[0]))
    }
}
