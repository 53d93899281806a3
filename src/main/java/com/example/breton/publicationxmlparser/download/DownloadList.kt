/*
 * Wraps a mutable list and calls one optional listener after each add or remove of a non-null
 * item, even when the remove finds nothing to take out.
 */
package com.example.breton.publicationxmlparser.download

class DownloadList<T> : Iterable<T> {

    private val list: MutableList<T>
    private var listener: DownloadListChangeListener? = null

    val size: Int
        get() = list.size

    init {
        list = ArrayList()
    }

    fun add(item: T?) {
        // Null items are dropped silently and do not notify the listener.
        if (item == null) return
        list.add(item)
        listener?.downloadListChanged()
    }

    fun remove(item: T?) {
        if (item == null) return
        list.remove(item)
        listener?.downloadListChanged()
    }

    operator fun get(i: Int): T {
        return list[i]
    }

    override fun iterator(): Iterator<T> {
        return list.iterator()
    }

    fun setDownloadListChangeListener(l: DownloadListChangeListener?) {
        listener = l
    }
}
