/*
 * Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry reachable here serves:
 * the kind of measurement session.
 */
package de.infonline.lib

enum class IOLSessionType {
    OEWA
}
