package com.example.breton.publicationxmlparser.settings

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.R

/**
 * An activity representing a list of Settings. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a [SettingDetailActivity] representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
class SettingListActivity : AppCompatActivity() {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private var mTwoPane: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_list)

        // The icon is tinted once here and set as the Up indicator below.
        val upArrow = ContextCompat.getDrawable(this, R.drawable.icon_close_white)
        DrawableCompat.setTint(upArrow, Color.WHITE)

        // Set the support action bar
        setSupportActionBar(findViewById(R.id.settingsDetailToolbar))

        supportActionBar?.let {
            // Show the Up button in the action bar.
            it.title = title
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(upArrow)
        }

        // Set the version number text view
        val versionTextView = findViewById<TextView>(R.id.versionTextView)
        versionTextView.text = "9.2.51"

        // Add the dividers in between the list items
        findViewById<RecyclerView>(R.id.settingsListRecyclerView).addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )

        // Each entry must have the form "id|description". For example, "help|Help" becomes
        // SettingModel("help", "Help"), while "help" or "a|b|c" is dropped. The split is on the
        // literal "|", not a regex.
        val settings = resources.getStringArray(R.array.settings)
            .mapNotNull {
                val settingArr = it.split("|")

                when (settingArr.size) {
                    2 -> {
                        // When the build flag is off, auto download is removed from the list, so
                        // it can't be opened by a tap or as the initial option either.
                        if (settingArr[0] == "auto_download" && !BuildConfig.IS_USING_AUTO_DOWNLOAD) null
                        else SettingModel(settingArr[0], settingArr[1])
                    }
                    else -> null
                }

            }

        // Adapter positions index this filtered list, not the raw string array.
        findViewById<RecyclerView>(R.id.settingsListRecyclerView).adapter = SimpleItemRecyclerViewAdapter(settings)

        // The detail container view will be present only in the large-screen layouts.
        // If this view is present, then the activity should be in two-pane mode.
        if (findViewById<FrameLayout>(R.id.setting_detail_container) != null) {
            mTwoPane = true
        }

        val extras = intent.extras
        // if any extras are sent to the activity; a recreated activity has opened it already
        if (savedInstanceState == null && extras != null && extras.containsKey(EXTRAS_INITIAL_MENU_OPTION)) {
            // Compared with each setting id by equality, so the extra must be a String holding the
            // exact id. If nothing matches, no setting opens.
            val initialSetting = intent.extras!!.get(EXTRAS_INITIAL_MENU_OPTION)
            // open the setting matching the menu option passed in
            for ((index, setting) in settings.withIndex()) {
                if (setting.id == initialSetting) {
                    // if mTwoPaned, then replace the fragment inside the container
                    if (mTwoPane) {
                        // In two-pane mode the detail uses replace, so any earlier detail fragment
                        // is swapped out rather than stacked.
                        val bundle = Bundle()
                        bundle.putParcelable(ARG_SETTING_MODEL, settings[index])

                        val fragment = SettingDetailFragment().apply {
                            arguments = bundle
                        }

                        supportFragmentManager.beginTransaction()
                            .replace(R.id.setting_detail_container, fragment)
                            .commit()
                    }

                    else {
                        // On handsets the detail opens as its own activity on top of this list.
                        val intent = Intent(this, SettingDetailActivity::class.java).apply {
                            putExtra(ARG_SETTING_MODEL, settings[index])
                        }
                        startActivity(intent)
                    }

                    // Only the first setting with a matching id is opened.
                    break
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Throws if no parent activity intent is available for this activity.
                val upIntent = parentActivityIntent!!

                // Bring the activity that is already in the back stack to the top of the stack
                // clearing all the intermediary activities
                upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                //Set up this Activity Task according to the parent
                navigateUpTo(upIntent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    inner class SimpleItemRecyclerViewAdapter(
        private val settingModels: List<SettingModel>
    ) :
        RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.setting_list_content, parent, false)

            return ViewHolder(view)
        }

        /**
         * The click listener is reinstalled on every bind, so a recycled row opens the setting it
         * currently shows.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.settingNameTextView.text = settingModels[position].description

            with(holder.view) {
                setOnClickListener {
                    if (mTwoPane) {
                        val bundle = Bundle()
                        bundle.putParcelable(ARG_SETTING_MODEL, settingModels[position])

                        val fragment = SettingDetailFragment().apply {
                            arguments = bundle
                        }

                        supportFragmentManager.beginTransaction()
                            .replace(R.id.setting_detail_container, fragment)
                            .commit()
                    } else {
                        val intent = Intent(context, SettingDetailActivity::class.java).apply {
                            putExtra(ARG_SETTING_MODEL, settingModels[position])
                        }

                        context.startActivity(intent)
                    }
                }
            }
        }

        override fun getItemCount() = settingModels.size

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var settingNameTextView: TextView = view.findViewById(R.id.settingNameTextView)
        }
    }

    companion object {
        /**
         * Callers put the id of the setting to open first under this key.
         */
        const val EXTRAS_INITIAL_MENU_OPTION = "EXTRAS_INITIAL_MENU_OPTION"
    }
}
