/*
 * Callback that receives the goto string of a page the user picked.
 */
package com.example.breton.publicationxmlparser.viewer.pagepicker

interface PagePickerViewListener {
    fun onPagePicked(gotoString: String)
}
