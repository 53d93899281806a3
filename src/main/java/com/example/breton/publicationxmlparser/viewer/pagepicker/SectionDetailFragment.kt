/*
 * Shows one section's pages in a grid, using PagePickerAdapter over the section taken from the
 * fragment arguments. Picks go to the hosting SectionBrowserActivity. The fragment must be created
 * through newInstance, because onCreateView reads the parcelled section from the arguments that
 * newInstance sets.
 */
package com.example.breton.publicationxmlparser.viewer.pagepicker

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection

class SectionDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.fragment_section_browser, container, false)
        // The arguments are only set by newInstance, so a fragment created any other way has none
        // to read here.
        val section = arguments.getParcelable<OVSection>(ARG_SECTION)
        val adapter = PagePickerAdapter(section)
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        adapter.onPagePickedListener = activity as SectionBrowserActivity
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.sectionRecyclerView)
        recyclerView.adapter = adapter

        recyclerView.context.let {
            val displayMetrics = it.resources.displayMetrics
            // GridLayoutManager needs at least one span
            var spanCount = (displayMetrics.widthPixels / 600).coerceAtLeast(1)
            recyclerView.layoutManager = GridLayoutManager(it, spanCount)
        }

        // The grid does not take part in nested scrolling with its parents.
        recyclerView.isNestedScrollingEnabled = false

        return rootView
    }

    companion object {
        private const val ARG_SECTION = "section"
        private const val ARG_IS_RTL = "isRTL"

        /**
         * Puts the section and the isRTL flag into the arguments Bundle, which the system keeps
         * when it recreates the fragment.
         */
        fun newInstance(section: OVSection, isRTL: Boolean): SectionDetailFragment {
            val fragment = SectionDetailFragment()
            val args = Bundle()
            args.putParcelable(ARG_SECTION, section)
            args.putBoolean(ARG_IS_RTL, isRTL)
            fragment.arguments = args
            return fragment
        }
    }
}
