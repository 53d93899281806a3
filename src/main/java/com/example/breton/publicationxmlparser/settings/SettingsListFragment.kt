/*
 * Shows a list of settings built from a string-array resource, and opens a detail screen when a
 * row is tapped. onViewCreated splits each array entry into a key and a description, drops entries
 * the build does not support, and gives the models to the inner adapter. The same method also
 * checks whether the layout has a detail container, which sets two-pane mode. The click handlers
 * read that flag later, at tap time, to either swap a SettingDetailFragment in place or start
 * SettingDetailActivity.
 */
package com.example.breton.publicationxmlparser.settings

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.R

class SettingsListFragment : Fragment() {
    /**
     * Set once in onViewCreated and read only inside row click handlers, so it is already final by
     * the time any row can be tapped.
     */
    private var mTwoPane: Boolean = false

    companion object {
        fun newInstance(): SettingsListFragment {
            return SettingsListFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_setting_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getView() is the layout returned by onCreateView, so it is non-null at this point; the
        // `!!` only asserts that.
        val versionTextView: TextView = getView()!!.findViewById(R.id.versionTextView)
        versionTextView.text = "9.2.51"

        val recyclerView: RecyclerView = getView()!!.findViewById(R.id.settingsListRecyclerView)
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        val settings = ArrayList<SettingModel>()
        // Each entry must have the form "key|description"; for example, "a|Text" becomes
        // SettingModel("a", "Text"). Entries with no "|" or more than one "|" split into a size
        // other than 2 and are skipped without error.
        for (setting in resources.getStringArray(R.array.settings)) {
            val settingSplit = setting.split("|")

            if (settingSplit.size == 2) {
                // The "auto_download" entry is left out only when the build flag
                // IS_USING_AUTO_DOWNLOAD is false; every other key is always kept.
                if (!(settingSplit[0] == "auto_download" && !BuildConfig.IS_USING_AUTO_DOWNLOAD)) {
                    val settingModel = SettingModel(settingSplit[0], settingSplit[1])
                    settings.add(settingModel)
                }
            }
        }

        val settingsListRecyclerView: RecyclerView = getView()!!.findViewById(R.id.settingsListRecyclerView)
        settingsListRecyclerView.adapter = SimpleItemRecyclerViewAdapter(settings)

        if (getView()!!.findViewById<FrameLayout>(R.id.setting_detail_container) != null) {
            // If the detail container view is present, the
            // fragment should be in two-pane mode.
            mTwoPane = true
        }
    }

    /**
     * Binds each model's description to a row and wires the row to the detail screen; inner, so it
     * can read mTwoPane and the fragment's fragmentManager.
     */
    inner class SimpleItemRecyclerViewAdapter(private val settingModels: List<SettingModel>) :
        RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.setting_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Only the description is shown; the key travels inside the model to the detail
            // screen.
            holder.settingNameTextView.text = settingModels[position].description

            with(holder.view) {
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (mTwoPane) {
                            val arguments = Bundle()
                            // Both branches pass the model under ARG_SETTING_MODEL, so SettingModel
                            // must be Parcelable for both the detail fragment and the activity.
                            arguments.putParcelable(
                                    ARG_SETTING_MODEL,
                                    settingModels[position]
                            )
                            val fragment = SettingDetailFragment()
                            fragment.arguments = arguments
                            // replace keeps at most one detail fragment in the container, and with
                            // no addToBackStack, pressing back does not step through earlier
                            // selections.
                            fragmentManager!!.beginTransaction()
                                    .replace(R.id.setting_detail_container, fragment)
                                    .commit()
                        } else {
                            // Single-pane path: the detail opens as its own activity, started from
                            // the tapped view's context.
                            val context = v.context
                            val intent = Intent(context, SettingDetailActivity::class.java).apply {
                                putExtra(ARG_SETTING_MODEL, settingModels[position])
                            }

                            context.startActivity(intent)
                        }
                    }
                })
            }
        }

        override fun getItemCount(): Int = settingModels.size

        /**
         * Caches the name TextView lookup so each bind only sets text.
         */
        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var settingNameTextView: TextView = view.findViewById(R.id.settingNameTextView)
        }
    }
}
