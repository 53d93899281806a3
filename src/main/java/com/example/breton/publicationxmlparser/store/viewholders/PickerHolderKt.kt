package com.example.breton.publicationxmlparser.store.viewholders

/**
 * View types for PickerItemAdapter. The two values must differ.
 */
const val PICKER_HOLDER_IMAGE_ITEM = 1

const val PICKER_HOLDER_TEXT_ITEM = 2
