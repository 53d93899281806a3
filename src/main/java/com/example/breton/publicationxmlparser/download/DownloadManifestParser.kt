package com.example.breton.publicationxmlparser.download

import java.io.IOException
import java.io.StringReader

import org.xmlpull.v1.XmlPullParser.END_DOCUMENT
import org.xmlpull.v1.XmlPullParser.END_TAG
import org.xmlpull.v1.XmlPullParser.START_TAG
import org.xmlpull.v1.XmlPullParser.TEXT
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 *
 * This parser parses the manifest downloaded from the server. The manifest contains information
 * about the files and which groups need to be downloaded.
 * Downloading a group is downloading a single or several (chunks) zip files.
 * A group consists of a type, chunks and filenames.
 * The most important elements are chunks since they hold the Url to download a zip file
 */
class DownloadManifestParser {

    private var currentType: DownloadGroupType? = null
    /**
     * This field persists across parse calls, so reusing one instance adds every manifest's chunks
     * into the next result.
     */
    private var totalChunkCount: Int = 0

    private val PUBLICATION = "Publication"
    private val HEADER_GROUP = "HeaderGroup"
    private val PAGE_GROUP = "PageGroup"
    private val MEDIA_GROUP = "MediaGroup"
    private val FILENAME = "FileName"
    private val CHUNK = "Chunk"

    private var currentText = ""

    private var currentChunkList = mutableListOf<String>()
    private var currentFileList = mutableListOf<String>()

    fun parse(xmlString: String, baseUrl: String): DownloadManifest {

        val manifest = DownloadManifest()

        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()

            parser.setInput(StringReader(xmlString))
            var eventType = parser.eventType

            while (eventType != END_DOCUMENT) {

                // name is null for TEXT events. It is only compared in the tag branches.
                val tag = parser.name

                when (eventType) {
                    START_TAG -> when {
                        tag.equals(PUBLICATION, true) -> {
                            val count = parser.getAttributeValue(null, "PublicationFileCount")
                            // A missing or non-numeric count throws an exception that the handlers
                            // below do not catch.
                            manifest.fileCount = count.toInt()
                        }
                        tag.equals(HEADER_GROUP, true) ||
                                tag.equals(PAGE_GROUP, true) ||
                                tag.equals(MEDIA_GROUP, true) -> {
                            when {
                                tag.equals(HEADER_GROUP, true) -> currentType = DownloadGroupType.HEADER
                                tag.equals(PAGE_GROUP, true) -> currentType = DownloadGroupType.PAGE
                                tag.equals(MEDIA_GROUP, true) -> currentType = DownloadGroupType.MEDIA
                            }

                            val chunkCountString = parser.getAttributeValue(null, "ChunkCount")
                            val chunkCount = chunkCountString.toInt()

                            // Fresh lists per group, so chunks and file names from earlier groups
                            // do not carry over.
                            currentChunkList = ArrayList()
                            currentFileList = ArrayList()

                            totalChunkCount += chunkCount

                        }
                    }
                    END_TAG -> {
                        if (tag.equals(CHUNK, true)) {
                            //Add base url so we can a begin downloading
                            currentChunkList.add(baseUrl + currentText)
                        }
                        // currentText is never cleared, so an empty FileName or Chunk element
                        // takes the text read before it.
                        if (tag.equals(FILENAME, true)) {
                            currentFileList.add(currentText)
                        } else if (tag.equals(HEADER_GROUP, true) ||
                                tag.equals(PAGE_GROUP, true) ||
                                tag.equals(MEDIA_GROUP, true)) {
                            // Copies are stored, so the group does not share lists with the
                            // parser.
                            manifest.downloadGroups.add(DownloadGroup(currentType!!,
                                    ArrayList(currentChunkList),
                                    ArrayList(currentFileList)))
                        }
                    }
                    TEXT -> currentText = parser.text ?: ""
                }
                eventType = parser.next()
            }
            // The parser ends a truncated document without an error, with its elements still open.
            if (parser.depth > 0) throw IOException("truncated manifest")

        } catch (e: XmlPullParserException) {
            // Malformed XML fails the parse, so the groups read before the error are not taken
            // for the whole manifest.
            throw IOException("malformed manifest", e)
        }

        manifest.totalChunkCount = totalChunkCount
        return manifest

    }

}
