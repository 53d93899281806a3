/*
 * Callbacks for page events: a page being viewed, a markup clicked on a page, or a plain page
 * click.
 */
package com.example.breton.publicationxmlparser.viewer.pages

import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage

interface PageFragmentListener {
    fun onPageViewed(ovPage: OVPage)
    fun onMarkupClicked(ovMarkup: OVMarkup, ovPage: OVPage)
    fun onPageClicked()
}
