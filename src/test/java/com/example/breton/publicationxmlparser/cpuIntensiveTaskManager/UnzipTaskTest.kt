/*
 * Runs the unzip task of CPUIntensiveTaskManager end to end under Robolectric. A zip is built in
 * memory, cut into three chunk files, and queued for unzipping. The test then waits for the
 * UNZIP_TASK_FINISHED local broadcast that carries its own entity ID before checking the output
 * folder. The checks expect four things: the chunks are joined in the group's list order rather
 * than by file name, backslash names become folders, an entry that climbs out of the target is not
 * written, and the broadcast lists the PDFs that were written.
 */
package com.example.breton.publicationxmlparser.cpuIntensiveTaskManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import com.example.breton.publicationxmlparser.download.DownloadGroup
import com.example.breton.publicationxmlparser.download.DownloadGroupType
import com.example.breton.publicationxmlparser.download.DownloadSteps
import com.example.breton.standin.Device
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UnzipTaskTest {

    @Test
    fun joinsTheGroupsChunksInListOrderAndReportsItsPdfs() {
        // The task manager is a singleton shared by every test in this JVM. boot ends any task
        // left over from another test and stops its downloads before this unzip is queued.
        DownloadSteps.boot()
        val app = RuntimeEnvironment.getApplication()
        val downloads = File(app.cacheDir, "unzip/downloads").apply { mkdirs() }
        val publications = File(app.cacheDir, "unzip/publications").apply { mkdirs() }
        // linkedMapOf keeps insertion order, so the entries are written to the zip in this order.
        // The third entry uses backslash separators and is expected to land at g/p2/page2.pdf. The
        // fourth entry points above the target folder.
        val entries = linkedMapOf("g/index.xml" to "<publication/>", "g/p1/page1.pdf" to "%PDF page one",
                "g\\p2\\page2.pdf" to "%PDF page two", "../outside.txt" to "skipped")
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            }
        }.toByteArray()
        // Three consecutive slices, named so that no name order matches the list order.
        val names = listOf("c.dat", "a.dat", "b.dat")
        // The slice size is a third of the zip plus one byte. A 300-byte zip gives slices of 101,
        // 101 and 98 bytes, and minOf clamps the last slice to the end of the array.
        val size = zip.size / 3 + 1
        // c.dat gets the first bytes, a.dat the middle and b.dat the end, so joining the files by
        // sorted name would produce a broken zip.
        names.forEachIndexed { i, name -> File(downloads, name).writeBytes(zip.copyOfRange(i * size, minOf((i + 1) * size, zip.size))) }
        // Each chunk URL ends in the name of one of the files just written to downloads.
        val group = DownloadGroup(DownloadGroupType.PAGE, names.map { "http://content.example/zen-cart/pubs/g/$it" }, listOf())

        var finished: Intent? = null
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            // Other tests' downloads in this JVM may report late; this one is entity 77.
            override fun onReceive(context: Context, intent: Intent) { if (intent.getIntExtra("entityID", -1) == 77) finished = intent }
        }, IntentFilter("UNZIP_TASK_FINISHED"))
        // 77 is the entity ID that the finished broadcast is expected to carry back.
        CPUIntensiveTaskManager.getInstance(app).unzip(group, downloads, publications, 77, TaskPriority.Normal)
        Device.waitFor { finished != null }

        assertEquals("<publication/>", File(publications, "g/index.xml").readText())
        assertEquals("%PDF page one", File(publications, "g/p1/page1.pdf").readText())
        assertEquals("%PDF page two", File(publications, "g/p2/page2.pdf").readText())
        // ../outside.txt would resolve to cacheDir/unzip/outside.txt, beside the publications
        // folder, so its absence shows that the entry was not written.
        assertFalse(File(app.cacheDir, "unzip/outside.txt").exists())
        @Suppress("UNCHECKED_CAST")
        val pdfs = finished!!.getSerializableExtra("pdfFiles") as Array<File>
        // Only the two PDFs are expected, in the order their entries appear in the zip; index.xml
        // is left out.
        assertArrayEquals(arrayOf(File(publications, "g/p1/page1.pdf"), File(publications, "g/p2/page2.pdf")), pdfs)
        // The joined zip is a temporary file; only the chunks stay in the download folder.
        assertEquals(names.toSet(), downloads.list()!!.toSet())
    }
}
