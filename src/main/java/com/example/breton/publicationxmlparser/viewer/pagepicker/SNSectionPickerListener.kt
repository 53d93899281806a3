/*
 * Callback that receives the "name:page" string of a section the user picked.
 */
package com.example.breton.publicationxmlparser.viewer.pagepicker

interface SNSectionPickerListener {
    fun onSNSectionPicked(gotoString: String)
}
