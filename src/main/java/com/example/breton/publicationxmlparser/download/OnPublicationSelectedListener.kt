/*
 * Callback the host activity implements to receive a tapped, ready publication's entity.
 */
package com.example.breton.publicationxmlparser.download

import com.example.breton.publicationxmlparser.store.publist.MiradoEntity

interface OnPublicationSelectedListener {
    fun onPublicationSelected(publication: MiradoEntity)
}
