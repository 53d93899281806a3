/*
 * Callbacks the detail presenter invokes from the main looper to report load, price and delete
 * outcomes.
 */
package com.example.breton.publicationxmlparser.store.pubdetail

import com.example.breton.publicationxmlparser.store.publist.MiradoEntity

interface PubDetailView {
  fun pubLoaded(entity: MiradoEntity)
  fun pubNotFound()
  fun priceReadyFor(entity: MiradoEntity)
  fun pubDeleted()
  fun pubNotDeleted()
}
