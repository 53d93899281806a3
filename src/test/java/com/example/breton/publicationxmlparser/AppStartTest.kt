/*
 * Starts the app the way a launcher does: the splash activity must finish itself and start
 * MainActivity. MainActivity must then open on the store tab, with a fragment in its container and
 * with downloads and bookshelf in its toolbar menu. The main looper is PAUSED, so work posted to
 * it runs only when the test idles it.
 */
package com.example.breton.publicationxmlparser

import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.Toolbar
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AppStartTest {

    @Test
    fun splashForwardsToMainWithTheStoreTab() {
        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // isFinishing already holds right after setup(), before the looper has been idled.
        assertTrue(splash.isFinishing)

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // The intent the splash sent is handed to the new activity, so MainActivity receives the
        // same component and extras it would get on a device.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // In PAUSED mode, work that MainActivity posted during setup runs only here, and the
        // assertions below read its results.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val navigation = main.findViewById<BottomNavigationView>(R.id.mainNavigation)!!
        assertEquals(R.id.menu_store, navigation.selectedItemId)
        // Store must be the first item of the bottom menu, not only the selected one.
        assertEquals(R.id.menu_store, navigation.menu.getItem(0).itemId)
        assertNotNull(main.supportFragmentManager.findFragmentById(R.id.mainActivityContainer))

        val toolbar = main.findViewById<Toolbar>(R.id.mainToolbar)!!
        assertNotNull(toolbar.menu.findItem(R.id.menu_downloads))
        assertNotNull(toolbar.menu.findItem(R.id.menu_bookshelf))
    }
}
