/*
 * Manages downloaded publications, each kept as a folder named by its guid under one root
 * directory. Listing keeps only folders holding index.xml and builds an entity from each folder's
 * pub.props. Deleting stops any running download for that entity before removing its folder.
 */
package com.example.breton.publicationxmlparser.bookshelf

import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import java.io.File

class DownloadedPubRepository(
        private val publicationDirectory: File
) {

    fun deletePub(miradoEntity: MiradoEntity): Boolean {
        if (PublicationDownloadManager.isPublicationDownloading(miradoEntity)) {
            PublicationDownloadManager.stopDownloadFor(miradoEntity)
        }

        return File(publicationDirectory, miradoEntity.guid).deleteRecursively()
    }

    fun getDownloadedPubs(): List<MiradoEntity> = publicationDirectory.listFiles()
            .filter { File(it, "index.xml").exists() }
            .mapNotNull {
                try {
                    MiradoEntity(File(it, "pub.props"))
                } catch (e: Exception) {
                    // A folder whose pub.props can't be read into an entity is removed from disk,
                    // so it drops out of this listing and later ones.
                    it.deleteRecursively()
                    null
                }
            }

}
