/*
 * Checks that a versions document with no displayName attribute gives an empty displayName. Both
 * version entries are still listed in document order, although their enabled values differ only in
 * letter case.
 */
package com.example.breton.publicationxmlparser.versions

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicationVersionsXmlParserTest {

    @Test
    fun versionsWithoutADisplayNameAreStillListed() {
        val xml = """<versions>
            <version projectName="Standard" fileName="index.xml" originalFileName="index.xml" enabled="True"/>
            <version projectName="English" fileName="index_en.xml" originalFileName="index_en.xml" enabled="true"/>
            </versions>"""
        // The XML goes in as a byte stream, which is the form the parser takes.
        val versions = PublicationVersionsXmlParser().parse(xml.byteInputStream())

        assertEquals("", versions.displayName)
        assertEquals(listOf("index.xml", "index_en.xml"), versions.versions.map { it.fileName })
    }
}
