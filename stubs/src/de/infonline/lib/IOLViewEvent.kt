/*
 * Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry reachable here serves:
 * a view event, with the category it is measured under.
 */
package de.infonline.lib

class IOLViewEvent(private val type: IOLViewEventType) {

    enum class IOLViewEventType {
        Appeared
    }

    var category: String? = null

    override fun toString(): String = "IOLViewEvent(type=$type, category=$category)"
}
