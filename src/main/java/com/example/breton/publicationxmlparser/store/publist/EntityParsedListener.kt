/*
 * Receives each entity and container-membership pair as PublistParser walks the XML.
 */
package com.example.breton.publicationxmlparser.store.publist

interface EntityParsedListener {
  fun entityParsed(miradoEntity: MiradoEntity)
  fun relationshipParsed(miradoEntityRelationship: MiradoEntityRelationship)
}
