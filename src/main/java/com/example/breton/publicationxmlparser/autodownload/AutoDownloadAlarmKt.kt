@file:JvmName("AutoDownloadAlarmKt")

package com.example.breton.publicationxmlparser.autodownload

/**
 * Alarm setup, cancellation and the receiver's broadcast all have to use this same action to
 * match.
 */
const val ACTION_AUTO_DOWNLOAD = "com.onevision.mirado.autodownload.alarm"
