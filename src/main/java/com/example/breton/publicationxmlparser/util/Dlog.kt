package com.example.breton.publicationxmlparser.util

/**
 * Debug logger whose d() discards both tag and message.
 */
object Dlog {
    // Logging is disabled; messages are discarded.
    fun d(t: String, s: String) {
    }
}
