/*
 * Shows each section of the shared publication as a tab whose page is a SectionDetailFragment
 * listing that section's pages. A picked page finishes the activity with RESULT_OK and the goto
 * string under the "goto" extra. Back and the close icon finish it with RESULT_CANCELED and an
 * empty intent. The fragments reach this activity by casting their host, so they must be shown
 * here.
 */
package com.example.breton.publicationxmlparser.viewer.pagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar

import com.example.breton.publicationxmlparser.BaseActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.viewer.PublicationViewerModel

class SectionBrowserActivity : BaseActivity(), OnPagePickedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_section_browser)
        // The tabs are linked to the pager before it has an adapter. TabLayout listens for adapter
        // changes, so the tabs fill in once the adapter is set below.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.sectionMainContainer))
        setupToolbar()

        // With no publication or no sections, no adapter is set and the pager and tabs stay empty.
        PublicationViewerModel.publication?.sections?.let { _sections ->
            findViewById<ViewPager>(R.id.sectionMainContainer).adapter =
                    SectionsPagerAdapter(supportFragmentManager, _sections)
        }
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.sectionBrowserToolbar).setTitleTextColor(Color.WHITE)
        setSupportActionBar(findViewById(R.id.sectionBrowserToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.sections)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_close_white)
    }

    /**
     * The close icon acts like back and reports a cancel. finish() ends the activity whatever
     * value is returned.
     */
    override fun onSupportNavigateUp(): Boolean {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        return false
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onPagePicked(gotoString: String) {
        val intent = Intent()
        intent.putExtra("goto", gotoString)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
