/*
 * Checks two push paths. The Notifications setting's button must start the system screen for this
 * app's notification settings. Starting CustomFirebaseInstanceIdService must make the app post a
 * token registration form that Device.server records. Both tests read their results afterwards:
 * the started intent from the activity's shadow, and the registration from the server's list.
 */
package com.example.breton.publicationxmlparser.push

import android.content.Intent
import android.provider.Settings
import android.widget.Button
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.settings.openSetting
import com.example.breton.publicationxmlparser.settings.settingView
import com.example.breton.standin.Device
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PushTest {

    /**
     * Read on each use, so the application is not fetched when the test class is built, before
     * Device.boot() has run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun settingsButtonOpensTheAppsNotificationSettings() {
        Device.boot()
        val detail = openSetting("Notifications")
        detail.settingView().findViewById<Button>(R.id.openSettingsButton)!!.performClick()

        // Robolectric records the intent instead of starting its activity; the package extra must
        // name this app.
        val opened = shadowOf(detail.get()).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun tokenRefreshPostsTheTokenFormToTheTokenUrl() {
        Device.boot()
        // Read before the service starts, so the posted form can be matched to this exact token.
        val token = FirebaseInstanceId.getInstance().token!!
        // Started by the explicit component: the manifest's service has no INSTANCE_ID_EVENT filter yet.
        Robolectric.buildService(CustomFirebaseInstanceIdService::class.java,
                Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(app, CustomFirebaseInstanceIdService::class.java))
                .create().startCommand(0, 1)

        // last picks the newest registration with this token, and the map must hold exactly these
        // four fields, no more.
        Device.waitFor { Device.server.tokenRegistrations.any { it["token"] == token } }
        assertEquals(mapOf("aws_type" to "GCM", "app_bundle_id" to "com.example.newsreader", "token" to token,
                "device_id" to "robolectric-device"), Device.server.tokenRegistrations.last { it["token"] == token })
    }
}
