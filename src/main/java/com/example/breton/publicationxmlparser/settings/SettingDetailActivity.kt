package com.example.breton.publicationxmlparser.settings

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.example.breton.publicationxmlparser.R

/**
 * An activity representing a single Setting detail screen.
 * This activity is only used narrow width devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a [SettingListActivity].
 */
class SettingDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_detail)

        // The model arrives as a parcelable extra under ARG_SETTING_MODEL, and the same instance
        // is passed on to the fragment below.
        val settingModel = intent.getParcelableExtra<SettingModel>(ARG_SETTING_MODEL)

        // Only the "about" screen gets the splash background on its scroll container, and this id
        // comparison is exact.
        if (settingModel.id == "about"){
            findViewById<NestedScrollView>(R.id.setting_detail_container).setBackgroundColor(ContextCompat.getColor(this, R.color.splashscreen_background_color))
        }

        // Set the support action bar
        setSupportActionBar(findViewById(R.id.detail_toolbar))

        supportActionBar?.let {
            // Show the Up button in the action bar.
            it.setDisplayHomeAsUpEnabled(true)
            // The toolbar shows the setting's description rather than the activity label.
            it.title = settingModel.description

            // The close icon is tinted white and then replaces the default Up arrow.
            val upArrow = ContextCompat.getDrawable(this, R.drawable.icon_close_white)
            DrawableCompat.setTint(upArrow, Color.WHITE)
            it.setHomeAsUpIndicator(upArrow)
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {

            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            val bundle = Bundle()
            // Stored under the same key that SettingDetailFragment.onCreate reads.
            bundle.putParcelable(ARG_SETTING_MODEL, settingModel)

            val fragment = SettingDetailFragment().apply {
                arguments = bundle
            }

            supportFragmentManager.beginTransaction()
                .add(R.id.setting_detail_container, fragment)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            // Up goes to the setting list, which is named explicitly here.
            android.R.id.home -> {
                val upIntent = Intent(this, SettingListActivity::class.java)

                //Set up this Activity Task according to the parent
                navigateUpTo(upIntent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
}
