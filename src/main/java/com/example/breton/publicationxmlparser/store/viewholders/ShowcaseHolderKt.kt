@file:JvmName("ShowcaseHolderKt")

package com.example.breton.publicationxmlparser.store.viewholders

/**
 * Log tag for AdLoaderTask, visible package-wide as a top-level constant.
 */
const val TAG = "[AdLoaderTask]"
