/*
 * Callback that receives a picked page as a goto string.
 */
package com.example.breton.publicationxmlparser.viewer.pagepicker

interface OnPagePickedListener {
    fun onPagePicked(gotoString: String)
}
