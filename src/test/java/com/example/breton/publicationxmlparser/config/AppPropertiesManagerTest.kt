/*
 * Tests two fallbacks. AppPropertiesManager must use the properties cached under the current user
 * when the server cannot be reached. MarkupImageManager must try again for an icon whose download
 * failed. Both tests cut off the network by clearing the http.proxyHost system property and
 * restore it in finally, so later tests reach the server again.
 */
package com.example.breton.publicationxmlparser.config

import android.graphics.Color
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppPropertiesManagerTest {

    @Test
    fun cachedPropertiesAreParsedWhenTheServerIsOutOfReach() {
        Device.boot()
        Device.settle()
        val cached = """{"app_properties": {
            "link_color": {"red": 1.0, "green": 0.5, "blue": 0.0, "alpha": 1.0},
            "my_com_utusan_nativeandroid": {"auto_delete_options": {"a": "30", "b": "7"}}}}"""
        // The cached JSON holds a link colour and auto-delete options but no portal or email
        // values, so those must come from defaults.
        AppPropertiesManager.appPropPrefs.edit().putString(StorefrontPrefs.getCurrentUser(), cached).commit()
        val proxy = System.clearProperty("http.proxyHost")
        try {
            AppPropertiesManager.update()
            // The portal URL is not in the cache, so once it shows its default value the cached
            // properties have been parsed.
            Device.waitFor { AppPropertiesManager.portalUrl == "https://google.com" }
        } finally {
            System.setProperty("http.proxyHost", proxy)
        }

        // Colours are 0-1 fractions of 255.
        assertEquals(Color.argb(255, 255, 128, 0), AppPropertiesManager.linkColor)
        // A missing key takes its default.
        assertEquals(Color.TRANSPARENT, AppPropertiesManager.emailColor)
        assertEquals(false, AppPropertiesManager.audioPlaysContinuously)
        // Only the option values are kept, as a set, and their keys are dropped.
        assertEquals(setOf("30", "7"), AppPropertiesManager.autoDeleteOptions)
    }

    @Test
    fun aMarkupImageThatFailsToDownloadIsDownloadedNextTime() {
        Device.boot()
        Device.settle()
        val app = RuntimeEnvironment.getApplication()
        val url = "http://publisher.example/zen-cart/images/markup/audio.png"
        File(app.cacheDir, "markup-imageUrls/audio.png").delete()
        // Exceptions from any thread are collected instead of ending the run, so a failed download
        // that throws leaves the list non-empty.
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        val proxy = System.clearProperty("http.proxyHost")
        try {
            MarkupImageManager.setImageForType(app, url, "audio")
            Device.settle()
        } finally {
            System.setProperty("http.proxyHost", proxy)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), crashes)
        // The failed attempt leaves no file behind, and the next call, with the network restored,
        // downloads the icon again.
        assertFalse(MarkupImageManager.getImageForType("audio")!!.exists())

        MarkupImageManager.setImageForType(app, url, "audio")
        Device.waitFor { MarkupImageManager.getImageForType("audio")!!.exists() }
    }
}
