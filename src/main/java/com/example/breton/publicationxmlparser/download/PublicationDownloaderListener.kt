/*
 * Callbacks through which a PublicationDownloader reports status changes, pauses, its finish or
 * stop, and each PDF file produced by unzipping a group.
 */
package com.example.breton.publicationxmlparser.download

import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import java.io.File

interface PublicationDownloaderListener {
    fun onPublicationStatusChanged(pub: MiradoEntity)
    fun onPublicationDownloadPaused(pub: MiradoEntity)
    fun onPublicationDownloadFinished(downloader: PublicationDownloader)
    fun onPdfFileUnzipped(pdfFile: File, entity: MiradoEntity)
}
