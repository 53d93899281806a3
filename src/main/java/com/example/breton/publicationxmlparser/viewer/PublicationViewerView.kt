/*
 * Callbacks the presenter makes to the screen, most from its thread pool: page lists for the
 * pager, a resolved item index, a loaded section, load failure, a choice of versions and audio bar
 * visibility.
 */
package com.example.breton.publicationxmlparser.viewer

import com.example.breton.publicationxmlparser.versions.PublicationVersions
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection

interface PublicationViewerView {
    fun pagesReady(ovSection: OVSection, pagesArray: ArrayList<Array<OVPage?>>)
    fun currentItemDetermined(currentItemIndex: Int)
    fun onSectionLoaded(ovSection: OVSection)
    fun publicationNotLoaded()
    fun showVersionPickerFor(publicationVersions: PublicationVersions)
    fun showAudioBar()
    fun shouldNotShowAudioBar()
}
