/*
 * A settings row with two switches that load their state from StorefrontPrefs and write it back
 * when tapped. The main switch also schedules or cancels the alarm through alarm, and the
 * mobile-data switch only stores its flag.
 */
package com.example.breton.publicationxmlparser.autodownload

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import kotlinx.android.synthetic.main.layout_auto_download_setting.view.*

/**
 * Layout for allowing a user to choose to download automatically.
 */

class AutoDownloadView : LinearLayout {

    internal val alarm: AutoDownloadAlarm

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        alarm = AutoDownloadAlarm()

        // Inflation has to run first, because the switch references below look up children added
        // to this view.
        View.inflate(getContext(), R.layout.layout_auto_download_setting, this)
        autoDownloadSwitch.isChecked = StorefrontPrefs.allowAutoDownload
        autoDownloadSwitch.setOnClickListener {
            StorefrontPrefs.allowAutoDownload = autoDownloadSwitch.isChecked

            // The click listener runs after the switch has toggled, so isChecked is already the
            // new state.
            if (autoDownloadSwitch.isChecked) {
                alarm.setAlarm(getContext())
            } else {
                alarm.cancelAlarm(getContext())
            }
        }

        autoDownloadMobileSwitch.isChecked = StorefrontPrefs.allowAutoDownloadOnMobile
        autoDownloadMobileSwitch.setOnClickListener {
            StorefrontPrefs.allowAutoDownloadOnMobile = autoDownloadMobileSwitch.isChecked
        }
    }

}
