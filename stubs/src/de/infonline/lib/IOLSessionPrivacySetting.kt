/*
 * Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry reachable here serves:
 * the privacy setting a session is started with.
 */
package de.infonline.lib

enum class IOLSessionPrivacySetting {
    LIN
}
