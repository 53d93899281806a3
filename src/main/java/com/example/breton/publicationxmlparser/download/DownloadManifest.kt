/*
 * Holds what DownloadManifestParser reads: the file count, the total chunk count and the groups.
 */
package com.example.breton.publicationxmlparser.download

class DownloadManifest {
    var fileCount: Int = 0
    var totalChunkCount: Int = 0
    var downloadGroups = ArrayList<DownloadGroup>()
}
