/*
 * Checks that publications older than the chosen number of days are deleted, both at app start and
 * by AutoDeleter.check, while younger ones are kept. It also checks that the "never" setting keeps
 * them all. Each publication is a folder holding an index.xml, with the folder's modification time
 * moved back by the given number of days.
 */
package com.example.breton.publicationxmlparser.autodelete

import com.example.breton.publicationxmlparser.App
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.download.DownloadSteps
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AutoDeleteTest {

    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    private fun publicationFolder(guid: String, daysOld: Double): File {
        val folder = File(Util.getPublicationDirectory(RuntimeEnvironment.getApplication()), guid)
        File(folder, "index.xml").apply { parentFile!!.mkdirs(); writeText("<publication/>") }
        // Fractional days place folders near the limit: 3.01 days is 260,064,000 ms back and 2.99
        // days is 258,336,000 ms back.
        folder.setLastModified(System.currentTimeMillis() - (daysOld * day).toLong())
        return folder
    }

    @Test
    fun appStartDeletesPublicationsOlderThanTheChosenDays() {
        DownloadSteps.boot()
        val app = RuntimeEnvironment.getApplication() as App
        val old = publicationFolder("issue-ten-days-old", 10.0)
        val recent = publicationFolder("issue-two-days-old", 2.0)

        StorefrontPrefs.autoDelete = "7"
        // Running onCreate again triggers the start-up deletion, now with autoDelete set to seven
        // days.
        app.onCreate() // the next start of the app

        assertFalse(old.exists())
        assertTrue(recent.exists())
    }

    @Test
    fun ageRule() {
        DownloadSteps.boot()
        val justOver = publicationFolder("issue-just-over", 3.01)
        val justUnder = publicationFolder("issue-just-under", 2.99)
        val veryOld = publicationFolder("issue-very-old", 400.0)

        // "never" keeps even a 400-day-old folder. The limit of 3 then removes everything over
        // three days and keeps the 2.99-day folder.
        StorefrontPrefs.autoDelete = "never"
        AutoDeleter.check()
        assertTrue(veryOld.exists())

        StorefrontPrefs.autoDelete = "3"
        AutoDeleter.check()
        assertFalse(justOver.exists())
        assertFalse(veryOld.exists())
        assertTrue(justUnder.exists())
    }
}
