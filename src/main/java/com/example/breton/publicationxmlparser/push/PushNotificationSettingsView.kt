/*
 * Settings view that inflates its layout and opens the device's notification settings for this app
 * when its button is tapped. Each of the three constructors repeats the same inflate and listener
 * setup. On Android O and later, the app notification settings screen opens. On older versions, a
 * string action with package and uid extras is tried first; if no activity resolves it, the app
 * details screen opens instead.
 */
package com.example.breton.publicationxmlparser.push

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import com.example.breton.publicationxmlparser.R

class PushNotificationSettingsView : LinearLayout {
    constructor(context: Context?) : super(context) {
        // this.context is the non-null context stored by super, and the layout is attached as
        // children of this view.
        inflate(this.context, R.layout.layout_push_notification_settings, this)
        findViewById<Button>(R.id.openSettingsButton).setOnClickListener { openNotificationSettingsOfDevice() }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(this.context, R.layout.layout_push_notification_settings, this)
        findViewById<Button>(R.id.openSettingsButton).setOnClickListener { openNotificationSettingsOfDevice() }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        inflate(this.context, R.layout.layout_push_notification_settings, this)
        findViewById<Button>(R.id.openSettingsButton).setOnClickListener { openNotificationSettingsOfDevice() }
    }

    private fun openNotificationSettingsOfDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            // This action replaces the one passed to the constructor, so the app-level screen
            // opens rather than a channel screen.
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            context.startActivity(intent)
        } else {
            val intent = Intent()
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
            // resolveActivity returns null when no activity handles the intent, and that choice
            // decides which of the two screens opens.
            val candidates = intent.resolveActivity(context.packageManager)
            if (candidates != null) {
                context.startActivity(intent)
            } else {
                // alternative way if the above fails
                val intent = Intent()
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                intent.data = Uri.fromParts("package", context.packageName, null)
                context.startActivity(intent)
            }

        }

    }
}
