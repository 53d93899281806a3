/*
 * Supplies one tab per section, titled with the section's name, with a SectionDetailFragment built
 * for the section at the same index. The adapter keeps the list it was given, so the number of
 * tabs is fixed when it is created.
 */
package com.example.breton.publicationxmlparser.viewer.pagepicker

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection

class SectionsPagerAdapter(fm: FragmentManager, private val sections: List<OVSection>) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // Each section is passed with isRTL false. FragmentPagerAdapter only calls this when no
        // fragment exists yet for the position.
        return SectionDetailFragment.newInstance(sections[position], false)
    }

    override fun getCount(): Int {
        return sections.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return sections[position].name
    }
}
