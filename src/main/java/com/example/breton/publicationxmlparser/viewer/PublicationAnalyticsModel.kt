/*
 * Turns page views and markup interactions into AnalyticsManager events, each carrying the
 * publication name and a pipe-joined issue-page value built by issuePageValueWithPageNumber.
 * pageViewed also records duration, publication guid, a millisecond timestamp and orientation, and
 * can send an OEWA view event for the page's component path. logAnalyticsEvent adds the caller's
 * extra entries to its event.
 */
package com.example.breton.publicationxmlparser.viewer

import com.example.breton.publicationxmlparser.analytics.AnalyticsManager
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.versions.PublicationVersion
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPublication
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType
import de.infonline.lib.IOLViewEvent

class PublicationAnalyticsModel() {

    private val TAG = "PublicationAnalyticsModel"

    fun pageViewed(ovPublication: OVPublication,
                   publicationVersion: PublicationVersion,
                   ovSection: OVSection,
                   ovPage: OVPage,
                   orientation: String,
                   duration: Long) {

        val pageNumber = ovPage.pageInSection.toString()
        AnalyticsManager.logEvent(
            AnalyticsManager.PageViewedEvent,
            hashMapOf(
                AnalyticsManager.eventdurationKey to duration.toString(),
                AnalyticsManager.pubguidKey to ovPublication.guid,
                AnalyticsManager.epochtsKey to System.currentTimeMillis().toString(),
                AnalyticsManager.IssueKey to ovPublication.name,
                AnalyticsManager.PageOrientationKey to orientation,
                AnalyticsManager.IssuePageKey to
                        issuePageValueWithPageNumber(ovPublication, publicationVersion, ovSection, pageNumber, orientation)
            )
        )


        // OEWA tracking only runs once subject and content id are set
        val themenbereich = ""
        val seitenbereich = ""

        // The OEWA event is sent only when both area strings are non-empty and the page has a
        // non-blank component path.
        if (!themenbereich.isEmpty()
                && !seitenbereich.isEmpty()
                && !ovPage.componentPath.isBlank()) {

            // The suffix is appended with no separator added, e.g. path "a/b/" gives
            // "a/b/uebersicht/moewa".
            val cp = "${ovPage.componentPath}uebersicht/moewa"

            val viewEvent = IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared)
            viewEvent.category = cp

            IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(viewEvent)

            Dlog.d("<OEWA>", "OEWA cp = $cp")
        }
    }

    fun logAnalyticsEvent(eventType: String,
                          ovPublication: OVPublication,
                          publicationVersion: PublicationVersion,
                          ovSection: OVSection,
                          ovPage: OVPage,
                          ovMarkup: OVMarkup,
                          additionalInfo: Map<String, String>) {

        // Markup without an asset logs nothing; otherwise the asset's value fills the last slot of
        // the issue-page value.
        val asset: OVAsset = ovMarkup.asset ?: return

        val pageNumber = ovPage.pageInSection.toString()

        // putAll runs after the base keys are set, so an additionalInfo entry with the same key
        // replaces the issue, page or issue-page value.
        AnalyticsManager.logEvent(eventType,
                hashMapOf(
                        AnalyticsManager.IssueKey to ovPublication.name,
                        AnalyticsManager.PageKey to pageNumber,
                        AnalyticsManager.IssuePageKey to
                                issuePageValueWithPageNumber(ovPublication, publicationVersion, ovSection, pageNumber, asset.value)
                ).also { it.putAll(additionalInfo) })
    }

    /**
     * Joins five fields with '|' in fixed order, e.g. publication "Spring", project "index",
     * section "cover", page "3", extra "portrait" gives "Spring|index|cover|3|portrait". The extra
     * slot holds the orientation for page views and the asset value for markup events.
     */
    private fun issuePageValueWithPageNumber(publication: OVPublication,
                                             publicationVersion: PublicationVersion,
                                             section: OVSection,
                                             pageNumber: String,
                                             extra: String): String {
        return "${publication.name}|${publicationVersion.projectName}" +
                "|${section.name}|$pageNumber|$extra"
    }
}
