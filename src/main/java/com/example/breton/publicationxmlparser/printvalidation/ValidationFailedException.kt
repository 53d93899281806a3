/*
 * Exception subclass that just passes an optional message to Exception.
 */
package com.example.breton.publicationxmlparser.printvalidation

class ValidationFailedException(errorMessage: String?) : Exception(errorMessage)
