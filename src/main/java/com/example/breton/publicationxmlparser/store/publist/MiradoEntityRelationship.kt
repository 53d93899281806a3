/*
 * Holds one container-to-entity link and turns it into ContentValues with the columns container_id
 * and entity_id.
 */
package com.example.breton.publicationxmlparser.store.publist

import android.content.ContentValues

data class MiradoEntityRelationship(val containerId: Int, val entityId: Int) {
  fun toContentValues(): ContentValues {
    val cv = ContentValues()
    cv.put("container_id", containerId)
    cv.put("entity_id", entityId)
    return cv
  }
}
