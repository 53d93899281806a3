/*
 * Checks the rules the download code is built on. The manifest parser must turn publication XML
 * into typed groups of absolute chunk URLs, with file and chunk counts. decyptManifest must read
 * back what the app's manifest key and IV encrypt with AES/CBC. A group counts as downloaded only
 * when every chunk file exists. Util.checkDownloadedStatus must flag catalogue entities from what
 * is on disk. Each test builds its own input, and only the last one boots the device, because it
 * needs the app's publication directory.
 */
package com.example.breton.publicationxmlparser.download

import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.util.decyptManifest
import com.example.breton.publicationxmlparser.util.toBeDecodedIv
import com.example.breton.publicationxmlparser.util.toBeDecodedKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DownloadRulesTest {

    @Test
    fun manifestParserReadsGroupsChunksAndCounts() {
        val xml = """
            <?xml version="1.0" encoding="UTF-8"?>
            <Publication PublicationFileCount="3">
              <HeaderGroup ChunkCount="1">
                <FileName>index.xml</FileName>
                <Chunk>g_header_1.dat</Chunk>
              </HeaderGroup>
              <PageGroup ChunkCount="2">
                <FileName>p1/page1.pdf</FileName>
                <FileName>p1/page1_HIRES.jpg</FileName>
                <Chunk>g_page_1.dat</Chunk>
                <Chunk>g_page_2.dat</Chunk>
              </PageGroup>
            </Publication>
        """.trimIndent()
        val manifest = DownloadManifestParser().parse(xml, "http://content.example/pubs/g/")

        // PublicationFileCount is 3 here.
        assertEquals(3, manifest.fileCount)
        // The groups hold one header chunk and two page chunks, 1 + 2 = 3.
        assertEquals(3, manifest.totalChunkCount)
        // Groups come out in document order, typed by their tag.
        assertEquals(listOf(DownloadGroupType.HEADER, DownloadGroupType.PAGE), manifest.downloadGroups.map { it.type })
        assertEquals(listOf("http://content.example/pubs/g/g_header_1.dat"), manifest.downloadGroups[0].chunks)
        assertEquals(listOf("http://content.example/pubs/g/g_page_1.dat", "http://content.example/pubs/g/g_page_2.dat"),
                manifest.downloadGroups[1].chunks)

        // Group tags match in any letter case, each group with its own type.
        val anyCase = DownloadManifestParser().parse(xml.replace("HeaderGroup", "headerGroup").replace("PageGroup", "PAGEGROUP"), "http://h/")
        assertEquals(listOf(DownloadGroupType.HEADER, DownloadGroupType.PAGE), anyCase.downloadGroups.map { it.type })

        // Truncated or malformed XML fails the parse instead of giving the groups read before the error.
        assertThrows(IOException::class.java) {
            // The text ends right after a Chunk opened inside the page group, and PageGroup and
            // Publication are never closed.
            DownloadManifestParser().parse(xml.substringBefore("</PageGroup>") + "<Chunk>", "http://h/")
        }
        assertThrows(IOException::class.java) {
            // PageGroup is closed with a HeaderGroup end tag, which breaks the element nesting.
            DownloadManifestParser().parse(xml.replace("</PageGroup>", "</HeaderGroup>"), "http://h/")
        }
    }

    @Test
    fun decyptManifestReadsWhatTheManifestKeyEncrypts() {
        // The IV and key are descrambled from the same constants the app holds, so the ciphertext
        // can only be read back if decyptManifest uses the same pair.
        val iv = Util.convertHexStringToBytes(Util.deScrambleHexString(toBeDecodedIv))
        val key = Util.convertHexStringToBytes(Util.deScrambleHexString(toBeDecodedKey))
        // PKCS5 padding makes the ciphertext a whole number of 16-byte blocks.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val manifest = "<Publication PublicationFileCount=\"1\"><HeaderGroup ChunkCount=\"1\"/></Publication>"

        // The decrypted text is expected to equal the original manifest exactly.
        assertEquals(manifest, ByteArrayInputStream(cipher.doFinal(manifest.toByteArray())).decyptManifest())
        // Plain bytes are no whole number of AES blocks, so they cannot be decrypted.
        assertEquals("", ByteArrayInputStream(manifest.toByteArray()).decyptManifest())
    }

    @Test
    fun groupIsDownloadedOnlyWhenEveryChunkFileIsThere() {
        // The temporary folder is unique to this run and is deleted at the end.
        val folder = java.nio.file.Files.createTempDirectory("group").toFile()
        val group = DownloadGroup(DownloadGroupType.PAGE,
                listOf("http://content.example/pubs/g/g_page_1.dat", "http://content.example/pubs/g/g_page_2.dat"), listOf())

        File(folder, "g_page_1.dat").writeText("1")
        // Only one of the two chunk files exists, so the group is not yet downloaded.
        assertFalse(group.isDownloadedTo(folder))
        File(folder, "g_page_2.dat").writeText("2")
        // Each chunk is matched by the file name at the end of its URL.
        assertTrue(group.isDownloadedTo(folder))
        folder.deleteRecursively()
    }

    @Test
    fun checkDownloadedStatusMarksPublicationsOnDisk() {
        // Boots the device so that Util can resolve the app's publication directory.
        DownloadSteps.boot()
        val app = RuntimeEnvironment.getApplication()
        val onDisk = publication(201, "status-on-disk")
        val notOnDisk = publication(202, "status-not-on-disk")
        // An entity that is not a Publication; the result is expected to drop it.
        val category = MiradoEntity().apply { id = 203; entityType = "Category"; guid = "status-category" }

        val folder = File(Util.getPublicationDirectory(app), onDisk.guid).apply { mkdirs() }
        File(folder, "index.xml").writeText("<publication/>")
        // The props are written from this very entity, next to an index.xml.
        FileOutputStream(File(folder, "pub.props")).use { onDisk.toProperties().store(it, null) }

        val result = Util.checkDownloadedStatus(app, arrayListOf(onDisk, notOnDisk, category))

        // Only the Publication entities are kept, in input order.
        assertEquals(listOf(onDisk, notOnDisk), result)
        assertTrue(onDisk.isReadyToView)
        assertTrue(onDisk.isDownloaded)
        // The stored props come from the same entity, with the same edition, so it is not flagged
        // as a new edition.
        assertFalse(onDisk.isNewEdition)
        assertFalse(notOnDisk.isReadyToView)
        assertFalse(notOnDisk.isDownloaded)
    }

    /**
     * Builds a Publication entity whose manifest URL sits under its own guid folder.
     */
    private fun publication(id: Int, guid: String) = MiradoEntity().apply {
        this.id = id
        this.guid = guid
        entityType = "Publication"
        editionId = "1"
        url = "http://content.example/zen-cart/pubs/$guid/manifest.xml"
    }
}
