/*
 * Parses a versions XML stream into PublicationVersions. parse closes the stream, and readFeed
 * walks every event up to END_DOCUMENT. It takes the display name from a versions tag and builds
 * one PublicationVersion for each version tag.
 */
package com.example.breton.publicationxmlparser.versions

import android.util.Xml
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

class PublicationVersionsXmlParser {

    fun parse(inputStream: InputStream): PublicationVersions {
        inputStream.use {
            val parser = Xml.newPullParser()
            // Namespaces are off, so tag and attribute names are compared as raw text.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(inputStream, null)
            parser.nextTag()
            return readFeed(parser)
        }
    }

    private fun readFeed(parser: XmlPullParser): PublicationVersions {
        val versions = mutableListOf<PublicationVersion>()
        // Stays empty if there is no versions tag or it has no displayName.
        var versionsDisplayName = ""

        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                val tagName = parser.name
                // Tags are matched at any depth; nesting is not checked, so a version tag outside
                // versions still counts.
                if (tagName == "versions") {
                    versionsDisplayName = parser.getAttributeValue(null, "displayName") ?: ""

                }
                if (tagName == "version") {

                    val version = PublicationVersion().apply {
                        fileName = parser.getAttributeValue(null, "fileName")
                        originalFileName = parser.getAttributeValue(null, "originalFileName")
                        // Only a value equal to "true" in any case counts: "TRUE" gives true,
                        // while "yes" or a missing attribute gives false.
                        enabled = parser.getAttributeValue(null, "enabled").equals(
                                "True",
                                ignoreCase = true
                        )
                        projectName = parser.getAttributeValue(null, "projectName")
                    }

                    versions.add(version)
                }

            }
            parser.next()

        }

        return PublicationVersions(versionsDisplayName, versions)
    }
}
