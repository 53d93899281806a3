/*
 * Stand-in for the RtlViewPager library (com.booking.rtlviewpager), which no registry reachable here serves.
 * Written from the viewer's use of it (viewer/PublicationViewPager.kt, viewer/PublicationViewerActivity.kt): a
 * support ViewPager with an `rtl` property. While rtl is true the page order is reversed: the pager holds the
 * adapter reversed, so the first page lies on the right, and it maps positions back, so that callers keep using
 * the adapter's own positions (adapter, currentItem, setCurrentItem and the page change listeners).
 */
package com.booking.rtlviewpager

import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import java.util.IdentityHashMap

open class RtlViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** The adapter as it was set, in its own order. */
    private var pages: PagerAdapter? = null
    private val listeners = ArrayList<ReversedListener>()
    // Above 0 while ViewPager's own code runs: it calls getCurrentItem and setCurrentItem with pager positions.
    private var pagerCalls = 0
    // True while the pager moves for its own reasons (a new adapter, a reversal): no page change for the caller.
    private var quiet = false
    // While the pages change: the page shown before, which stays selected even if its pager position moves.
    private var keptPage = -1

    var rtl = false
        set(value) {
            if (field == value) {
                return
            }
            val item = currentItem
            field = value
            val adapter = pages ?: return
            setAdapter(adapter)
            if (adapter.count > 0) {
                quietly { super.setCurrentItem(toPager(item), false) }
            }
        }

    private val reversed: ReversedAdapter?
        get() = super.getAdapter() as? ReversedAdapter

    /** Maps a position of the adapter to one of the pager, and back: reversing is its own inverse. */
    private fun toPager(position: Int): Int {
        val count = reversed?.count ?: 0
        return if (pagerCalls == 0 && count > 0) count - 1 - position else position
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        reversed?.detach()
        pages = adapter
        if (adapter == null || !rtl) {
            super.setAdapter(adapter)
            return
        }
        super.setAdapter(ReversedAdapter(adapter))
        // A new adapter starts on its first page, which is the pager's last position.
        if (adapter.count > 0) {
            quietly { super.setCurrentItem(adapter.count - 1, false) }
        }
    }

    override fun getAdapter(): PagerAdapter? = pages

    override fun getCurrentItem(): Int = toPager(super.getCurrentItem())

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(toPager(item))
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        super.setCurrentItem(toPager(item), smoothScroll)
    }

    override fun addOnPageChangeListener(listener: OnPageChangeListener) {
        val reversedListener = ReversedListener(listener)
        listeners.add(reversedListener)
        super.addOnPageChangeListener(reversedListener)
    }

    override fun removeOnPageChangeListener(listener: OnPageChangeListener) {
        val reversedListener = listeners.firstOrNull { it.listener === listener } ?: return
        listeners.remove(reversedListener)
        super.removeOnPageChangeListener(reversedListener)
    }

    override fun clearOnPageChangeListeners() {
        listeners.clear()
        super.clearOnPageChangeListeners()
    }

    // ViewPager's own code that reads or moves to the current item in pager positions.

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        inPagerPositions { super.onSizeChanged(w, h, oldw, oldh) }
    }

    override fun setPageMargin(marginPixels: Int) {
        inPagerPositions { super.setPageMargin(marginPixels) }
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean = inPagerPositions { super.executeKeyEvent(event) }

    override fun arrowScroll(direction: Int): Boolean = inPagerPositions { super.arrowScroll(direction) }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
        inPagerPositions { super.performAccessibilityAction(action, arguments) }

    private fun pagerItem() = super.getCurrentItem()

    private inline fun <T> inPagerPositions(block: () -> T): T {
        pagerCalls++
        try {
            return block()
        } finally {
            pagerCalls--
        }
    }

    private inline fun quietly(block: () -> Unit) {
        quiet = true
        try {
            block()
        } finally {
            quiet = false
        }
    }

    /** Passes page changes on in the adapter's positions, outside any pager-position call. */
    private inner class ReversedListener(val listener: OnPageChangeListener) : OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val count = reversed?.count ?: 0
            when {
                quiet -> return
                count == 0 -> callerSide { listener.onPageScrolled(position, positionOffset, positionOffsetPixels) }
                // On the way from pager position p to p + 1 the adapter goes from count - 2 - p to count - 1 - p.
                positionOffset > 0f -> {
                    val pagePixels = Math.round(positionOffsetPixels / positionOffset)
                    callerSide {
                        listener.onPageScrolled(count - 2 - position, 1f - positionOffset,
                            pagePixels - positionOffsetPixels)
                    }
                }
                else -> callerSide { listener.onPageScrolled(count - 1 - position, 0f, 0) }
            }
        }

        override fun onPageSelected(position: Int) {
            val count = reversed?.count ?: 0
            val page = if (count > 0) count - 1 - position else position
            if (!quiet && page != keptPage) {
                callerSide { listener.onPageSelected(page) }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            if (!quiet) {
                callerSide { listener.onPageScrollStateChanged(state) }
            }
        }

        private inline fun callerSide(block: () -> Unit) {
            val calls = pagerCalls
            pagerCalls = 0
            try {
                block()
            } finally {
                pagerCalls = calls
            }
        }
    }

    /** [inOrder] in reverse order. */
    private inner class ReversedAdapter(val inOrder: PagerAdapter) : PagerAdapter() {

        // Each page object shown, with its position in inOrder.
        private val positions = IdentityHashMap<Any, Int>()
        private var knownCount = inOrder.count

        private val observer = object : DataSetObserver() {
            override fun onChanged() = pagesChanged()

            override fun onInvalidated() = pagesChanged()
        }

        init {
            inOrder.registerDataSetObserver(observer)
        }

        /** Tells the pager that the pages changed; when their count changes, each page moves in the pager. */
        private fun pagesChanged() {
            val wasEmpty = knownCount == 0
            keptPage = knownCount - 1 - pagerItem()
            knownCount = count
            try {
                notifyDataSetChanged()
            } finally {
                keptPage = -1
            }
            // Pages that arrive in an empty pager start on the first one, as they do in order.
            if (wasEmpty && count > 0) {
                quietly { super@RtlViewPager.setCurrentItem(count - 1, false) }
            }
        }

        fun detach() = inOrder.unregisterDataSetObserver(observer)

        private fun flip(position: Int) = count - 1 - position

        override fun getCount(): Int = inOrder.count

        override fun isViewFromObject(view: View, obj: Any): Boolean = inOrder.isViewFromObject(view, obj)

        override fun startUpdate(container: ViewGroup) = inOrder.startUpdate(container)

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = inOrder.instantiateItem(container, flip(position))
            positions[item] = flip(position)
            return item
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            positions.remove(obj)
            inOrder.destroyItem(container, flip(position), obj)
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) =
            inOrder.setPrimaryItem(container, flip(position), obj)

        override fun finishUpdate(container: ViewGroup) = inOrder.finishUpdate(container)

        override fun saveState(): Parcelable? = inOrder.saveState()

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) = inOrder.restoreState(state, loader)

        override fun getPageTitle(position: Int): CharSequence? = inOrder.getPageTitle(flip(position))

        override fun getPageWidth(position: Int): Float = inOrder.getPageWidth(flip(position))

        // A page that keeps its place in inOrder moves in the pager when the count changes.
        override fun getItemPosition(obj: Any): Int {
            val answer = inOrder.getItemPosition(obj)
            val position = if (answer == POSITION_UNCHANGED) positions[obj] ?: return answer else answer
            if (position !in 0 until count) {
                return POSITION_NONE
            }
            positions[obj] = position
            return flip(position)
        }
    }
}
