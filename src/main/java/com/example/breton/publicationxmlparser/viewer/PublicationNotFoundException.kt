/*
 * Thrown when loading leaves the shared model without a publication.
 */
package com.example.breton.publicationxmlparser.viewer

class PublicationNotFoundException : Throwable()
