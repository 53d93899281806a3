/*
 * Callback that DownloadList invokes after each add or remove of a non-null item.
 */
package com.example.breton.publicationxmlparser.download

interface DownloadListChangeListener {
    fun downloadListChanged()
}
