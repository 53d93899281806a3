/*
 * Failure type the detail lookup declares and the presenter catches to report a missing entity.
 */
package com.example.breton.publicationxmlparser.store.pubdetail

class NoEntityFoundException : Throwable()
