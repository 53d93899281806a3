/*
 * Loads one entity by id from the shared store database helper, declaring NoEntityFoundException
 * for ids that have no match.
 */
package com.example.breton.publicationxmlparser.store.pubdetail

import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper

class PubDetailRepository {

  @Throws(NoEntityFoundException::class)
  fun getEntity(entityId: Int): MiradoEntity {
    return StoreEntityDbHelper.INSTANCE.getEntity(entityId)
  }

}
