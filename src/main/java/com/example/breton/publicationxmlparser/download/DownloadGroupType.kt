/*
 * Names the three kinds of download group a manifest can describe.
 */
package com.example.breton.publicationxmlparser.download

enum class DownloadGroupType {
    HEADER, PAGE, MEDIA
}
