/*
 * Screen callbacks for showing downloaded publications or an empty state, and for reporting how a
 * deletion turned out.
 */
package com.example.breton.publicationxmlparser.bookshelf

import com.example.breton.publicationxmlparser.store.publist.MiradoEntity

interface DownloadedPubView {
    fun displayPubs(miradoEntities: List<MiradoEntity>)

    fun displayNoPubs()

    fun pubDeleted()

    fun pubNotDeleted()
}
