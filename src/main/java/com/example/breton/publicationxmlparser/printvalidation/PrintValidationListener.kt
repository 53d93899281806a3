/*
 * Callbacks from the print validation views to their host, for info button taps and for changes in
 * validation state.
 */
package com.example.breton.publicationxmlparser.printvalidation

interface PrintValidationListener {
    fun onInfoButton()
    fun onChanged()
}
