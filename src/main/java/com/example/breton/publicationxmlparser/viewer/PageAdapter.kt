/*
 * Supplies the pager with PageFragments for a list of page arrays and caches each fragment under a
 * (title, position) key. setData stores the pages, the section name taken from
 * PublicationViewerModel and the spread flag, then refreshes the pager, after which getCount and
 * getItem read those fields. destroyItem disposes the matching fragment and drops its cache entry.
 */
package com.example.breton.publicationxmlparser.viewer

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.pages.PageFragment
import java.util.AbstractMap

class PageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    //created fragments keyed by section name (with "-spread" suffix for spreads) and position
    private val fragmentCache = mutableMapOf<AbstractMap.SimpleEntry<String?, Int>, PageFragment>()


    /**
     * These three fields are replaced together in setData and decide which key getItem builds for
     * each position.
     */
    private var isDoublePageSpread = false
    private var pagesArray: List<Array<OVPage?>> = emptyList()
    private var sectionName: String? = null


    override fun getItem(position: Int): PageFragment? {
        Dlog.d(TAG, "getItem(" + "position = $position)")

        // Returns null for -1, for any position past the current pages, or while the shared model
        // has no current section name; nothing is created or cached then.
        if (position == -1 ||
                position >= pagesArray.size ||
                PublicationViewerModel.currentSection?.name == null) {
            return null
        }

        // Spreads get their own key so the same section shown as spreads and as single pages keeps
        // separate fragments, e.g. section "intro" at position 2 gives ("intro-spread", 2) rather
        // than ("intro", 2).
        val pageTitle = if (isDoublePageSpread) {
            "$sectionName-spread"
        } else {
            sectionName
        }
        // SimpleEntry compares by key and value, so a fresh entry with the same title and position
        // finds the cached fragment.
        val pagePosition = AbstractMap.SimpleEntry(pageTitle, position)

        if (!fragmentCache.containsKey(pagePosition)) {
            val pageFragment = PageFragment.newInstance(pagesArray[position])
            fragmentCache[pagePosition] = pageFragment
            Dlog.d(TAG, "created: [$pagePosition] = $pageFragment")
        }

        return fragmentCache[pagePosition]
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        Dlog.d(TAG, "destroyItem(position = $position)")

        super.destroyItem(container, position, obj)

        var pageWasDeleted = false
        // The key does not record which section it was stored for, so every section name is tried
        // at this position, first as a single-page key and then as a spread key. The first entry
        // holding this fragment is disposed and removed. With no publication loaded the loop does
        // not run.
        for (section in PublicationViewerModel.publication?.sections?.toList() ?: listOf()) {

            //Check if any fragment with this key matches the fragment we're trying to destroy
            val singlePageTitle = section.name
            val singlePageKey = AbstractMap.SimpleEntry<String?, Int>(singlePageTitle, position)
            val singlePageFragment = fragmentCache[singlePageKey]
            if (singlePageFragment == obj) {
                Dlog.d(TAG, "destroying: [$singlePageKey] = $singlePageFragment")
                singlePageFragment?.dispose()

                fragmentCache.remove(singlePageKey)
                pageWasDeleted = true
                break
            } else {
                //Check if there is another fragment with the matching spread key
                val spreadPageTitle = "$singlePageTitle-spread"
                val spreadPageKey = AbstractMap.SimpleEntry<String?, Int>(spreadPageTitle, position)
                val spreadPageFragment = fragmentCache[spreadPageKey]
                if (spreadPageFragment == obj) {
                    Dlog.d(TAG, "destroying: [$spreadPageKey] = $spreadPageFragment")
                    spreadPageFragment?.dispose()

                    fragmentCache.remove(spreadPageKey)
                    pageWasDeleted = true
                    break
                }
            }
        }
        // Lets hope this never happens and adding a log will show us if it does
        if (!pageWasDeleted) {
            Dlog.d(TAG, "pageFragment to destroy not found")
        }
    }

    override fun getCount(): Int {
        return pagesArray.size
    }

    /**
     * Update adapters array of data and notify that the dataset has changed.
     *
     * @param pages
     * @param _isDoublePageSpread
     */
    fun setData(pages: List<Array<OVPage?>>, _isDoublePageSpread: Boolean) {
        Dlog.d(TAG, "setData(" + "page count = ${pages.size}, " +
                "isDoublePageSpread = $_isDoublePageSpread)")

        this.pagesArray = pages
        this.sectionName = PublicationViewerModel.currentSection?.name
        this.isDoublePageSpread = _isDoublePageSpread
        notifyDataSetChanged()
    }

    companion object {
        const val TAG = "[PageAdapter]"
    }

}
