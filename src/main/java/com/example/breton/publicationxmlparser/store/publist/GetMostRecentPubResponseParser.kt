/*
 * Builds one entity straight from a raw XML response string by delegating to MiradoEntity's string
 * constructor.
 */
package com.example.breton.publicationxmlparser.store.publist

import java.io.IOException

import org.xmlpull.v1.XmlPullParserException

object GetMostRecentPubResponseParser {
  @Throws(IOException::class, XmlPullParserException::class)
  fun parse(xmlString: String): MiradoEntity? {
    return MiradoEntity(xmlString)
  }
}
