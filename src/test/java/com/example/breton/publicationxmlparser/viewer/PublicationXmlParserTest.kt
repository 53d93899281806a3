package com.example.breton.publicationxmlparser.viewer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PublicationXmlParserTest {

    private val pubFolder = File("src/test/resources/publication")

    @Test
    fun parsesSectionsPagesAndTableOfContents() {
        val publication = PublicationXmlParser().parse(File(pubFolder, "index.xml"), pubFolder.path)

        assertEquals("Test Issue", publication.name)
        assertTrue(publication.leftToRightReading)
        assertEquals(listOf("Intro", "Back"), publication.sections.map { it.name })

        val intro = publication.sections[0]
        assertEquals(listOf(1, 2), intro.pages.map { it.pageInSection })
        assertEquals("p1", intro.pages[0].sourcePage!!.name)
        assertEquals(File(pubFolder, "p1/page1_HIRES.jpg"), intro.pages[0].hiresJpegFile)
        assertEquals(1, intro.pages[0].markups.size)
        assertEquals("url", intro.pages[0].markups[0].asset!!.type)
        // A left first page pairs pages one and two in one spread.
        assertEquals(1, intro.pageSpreads.size)
        assertEquals(intro.pages[1], intro.pageSpreads[0].right)

        val entry = intro.tableOfContents!!.entryList!!.single()
        assertEquals(2, entry.pageInSection)
        assertTrue(entry.isShowingThumbnail && entry.isShowingTitle)
        assertEquals("Second", entry.title)

        assertEquals(listOf(3), publication.sections[1].pages.map { it.pageInPub })
    }
}
