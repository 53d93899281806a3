/*
 * Streams a publication-list XML document through a pull parser and reports what it finds to an
 * EntityParsedListener. Each publication, category, genre or picker start tag becomes an entity
 * passed to the listener. When that entity is a category, genre or picker, it becomes the current
 * container. Later entity or publication tags are then reported as members of that container until
 * an entities end tag clears it.
 */
package com.example.breton.publicationxmlparser.store.publist

import java.io.IOException
import java.io.InputStream

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

object PublistParser {
  @Throws(IOException::class, XmlPullParserException::class)
  fun parse(inputStream: InputStream, listener: EntityParsedListener){
    val factory = XmlPullParserFactory.newInstance()
    factory.isNamespaceAware = true
    val xpp = factory.newPullParser()
    xpp.setInput(inputStream, null)
    var eventType = xpp.eventType
    // -1 means no open container, and relationships are emitted only while this holds a real id.
    var containerId = -1
    while (eventType != XmlPullParser.END_DOCUMENT) {
      // Read for every event but only used after an event-type check, since text and document
      // events may have no name.
      val entityTag = xpp.name
      if (eventType == XmlPullParser.START_TAG) {
        val currentTag = entityTag.toLowerCase()
        if (currentTag == "publication"
            || currentTag == "category"
            || currentTag == "genre"
            || currentTag == "picker") {
          val miradoEntity = MiradoEntity(
              xpp, currentTag)
          listener.entityParsed(miradoEntity)
          if (miradoEntity.entityType == "Category"
              || miradoEntity.entityType == "Genre"
              || miradoEntity.entityType == "Picker") {
            containerId = miradoEntity.id
          }
        }
        // A publication tag matches both this check and the one above, so it is reported as an
        // entity and also as a member of the current container.
        if (entityTag.equals("entity", ignoreCase = true)
            || entityTag.equals("publication", ignoreCase = true)) {
          if (containerId != -1) {
            val id = xpp.getAttributeValue(null, "id").toInt()
            listener.relationshipParsed(MiradoEntityRelationship(containerId, id))
          }
        }
      }
      // Closing an entities block ends membership, so tags after it are no longer linked to the
      // last container.
      if (eventType == XmlPullParser.END_TAG
          && entityTag.equals("entities", ignoreCase = true)) {
        containerId = -1
      }
      eventType = xpp.next()
    }
  }
}
