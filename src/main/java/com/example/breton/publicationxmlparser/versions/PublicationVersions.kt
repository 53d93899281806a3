/*
 * A display name together with a list of versions, as returned by the XML parser.
 */
package com.example.breton.publicationxmlparser.versions

data class PublicationVersions(var displayName: String?, var versions: List<PublicationVersion>)
