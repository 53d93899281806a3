/*
 * Reads a publication folder: getPubVersions lists the available versions from versions.xml,
 * loadPubVersion parses one version's XML, and setLastPageViewed stores the reading position in
 * StorefrontPrefs. The loaded publication, its version and the current section live in the
 * companion object, so they are shared by every instance and read by other classes such as
 * PageAdapter.
 */
package com.example.breton.publicationxmlparser.viewer

import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.versions.PublicationVersion
import com.example.breton.publicationxmlparser.versions.PublicationVersions
import com.example.breton.publicationxmlparser.versions.PublicationVersionsXmlParser
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPublication
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection
import java.io.File
import java.io.FileInputStream

class PublicationViewerModel(val publicationDirectory: File) {

    /**
     * Process-wide state: once publication is set, loadPubVersion keeps returning it until it is
     * set back to null.
     */
    companion object {
        var publicationVersion: PublicationVersion? = null
        var publication: OVPublication? = null
        var currentSection: OVSection? = null
        var currentGoto: String = ""
        var savedGoto: String = ""
        var askedAboutResuming = false
    }

    fun getPubVersions(): PublicationVersions {
        val versionsXml = File(publicationDirectory, "versions.xml")
        var publicationVersions: PublicationVersions
        // A missing or unparseable versions.xml falls back to a single index version, so the
        // viewer still has one version to open.
        if (versionsXml.exists()) {
            try {
                val inputStream = FileInputStream(versionsXml)
                publicationVersions =
                        PublicationVersionsXmlParser().parse(inputStream)
            } catch (e: Exception) {
                publicationVersions =
                        PublicationVersions("index", arrayListOf(PublicationVersion.makeIndexVersion()))
            }
        } else {
            publicationVersions =
                    PublicationVersions("index", arrayListOf(PublicationVersion.makeIndexVersion()))
        }

        return publicationVersions
    }

    @Throws(PublicationNotFoundException::class)
    fun loadPubVersion(version: PublicationVersion, guid: String, name: String): OVPublication {
        // Parsing happens only while no publication is cached; later calls ignore version, guid
        // and name and return the cached publication.
        if (publication == null) {
            //Load publication from xml
            val mainPubXml = File(publicationDirectory, version.fileName)
            publication = PublicationXmlParser().parse(mainPubXml,
                    publicationDirectory.absolutePath).apply {
                this.guid = guid
                // A blank name keeps the name read from the XML.
                if (!name.isBlank()) {
                    this.name = name
                }
            }

            publicationVersion = version
            // Each fresh load starts at the first section.
            currentSection = publication?.sections?.get(0)
        }

        return publication ?: throw PublicationNotFoundException()
    }

    /**
     * @param ovPage The pageIndex passed is the abstracted layer which groups the
     * same type pages into Sections, therefore it is still necessary to parse this
     * so that it can be saved in the format {section}:{pageIndex}
     * e.g. product-intro:2
     */
    fun setLastPageViewed(ovPage: OVPage) {
        // Nothing is saved unless both a current section and a publication are present; the value
        // is stored under the publication guid.
        val section = currentSection ?: return
        val publication = publication ?: return
        val lastPageViewed = "${section.name}:${ovPage.pageInSection}"

        StorefrontPrefs.setLastPageViewed(publication.guid, lastPageViewed)
    }
}
