package com.example.breton.publicationxmlparser.download

import com.example.breton.publicationxmlparser.util.Util

import java.io.File

/**
 * This class holds a type (HEADER, PAGE, MEDIA) and has a list of files (names) and chunks.
 * The chunks hold the urls of the zip pieces.
 *
 * To see what identifies a unique download group an identifier is created.
 *
 * This class has a method to check if all chunk files exist.
 */

class DownloadGroup(
        var type: DownloadGroupType,
        var chunks: List<String>,
        private val files: List<String>
) {
    /**
     * Identifies the group by its type and the url of its first chunk.
     */
    internal val identifier: String
            get() = "$type:${chunks[0]}"

    /**
     * Checks only that a file named after each chunk's last path element exists. An empty chunk
     * list gives true.
     */
    fun isDownloadedTo(downloadFolder: File): Boolean {
        return chunks.all {
            val fileName = Util.getLastPathElement(it)
            File(downloadFolder, fileName).exists()
        }
    }
}
