// Part of the stand-in of the publisher's servers (see StandInServer.kt): the download manifests
// and chunks of the publications in stubs/content/publications.
package com.example.breton.standin

import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.util.toBeDecodedIv
import com.example.breton.publicationxmlparser.util.toBeDecodedKey
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Packs each folder publications/<guid> the way PublicationDownloader fetches it. The files are
 * split into up to three groups: HeaderGroup (the files at the top of the folder: index.xml,
 * versions.xml, ...), PageGroup (the sub-folders holding a page PDF or _HIRES.jpg) and MediaGroup
 * (the other sub-folders). Each group is one zip, whose entries start with `<guid>/`, cut into
 * byte slices of at most chunkSize bytes named `<guid>_<group>_<n>.dat`. The manifest lists the
 * groups with their file names and chunks, and is AES-encrypted as decyptManifest reads it.
 */
internal class PublicationPackages(publicationsDir: File, private val chunkSize: Int = 32 * 1024) {

    private class Package(val manifest: ByteArray, val chunks: Map<String, ByteArray>)

    private val packages: Map<String, Package> =
            (publicationsDir.listFiles() ?: arrayOf()).filter { it.isDirectory }.sortedBy { it.name }.associate { it.name to pack(it) }

    fun manifest(guid: String): ByteArray? = packages[guid]?.manifest

    fun chunk(guid: String, name: String): ByteArray? = packages[guid]?.chunks?.get(name)

    private fun pack(folder: File): Package {
        val guid = folder.name
        val files = folder.walkTopDown().filter { it.isFile && !it.name.startsWith(".") }
                .sortedBy { it.relativeTo(folder).invariantSeparatorsPath }.toList()
        val pageFolders = files.filter { it.name.endsWith(".pdf") || it.name.endsWith("_HIRES.jpg") }
                .map { topFolder(folder, it) }.toSet()
        val groups = files.groupBy {
            val top = topFolder(folder, it)
            when {
                top == null -> "HeaderGroup"
                top in pageFolders -> "PageGroup"
                else -> "MediaGroup"
            }
        }

        val chunks = LinkedHashMap<String, ByteArray>()
        val manifest = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        manifest.append("<Publication PublicationFileCount=\"${files.size}\">\n")
        for (group in listOf("HeaderGroup", "PageGroup", "MediaGroup")) {
            val members = groups[group] ?: continue
            val zip = zip(guid, folder, members)
            val names = (0 until zip.size step chunkSize).mapIndexed { index, start ->
                val name = "${guid}_${group.removeSuffix("Group").lowercase()}_${index + 1}.dat"
                chunks[name] = zip.copyOfRange(start, minOf(start + chunkSize, zip.size))
                name
            }
            manifest.append("  <$group ChunkCount=\"${names.size}\">\n")
            members.forEach { manifest.append("    <FileName>${escapeXml(it.relativeTo(folder).invariantSeparatorsPath)}</FileName>\n") }
            names.forEach { manifest.append("    <Chunk>$it</Chunk>\n") }
            manifest.append("  </$group>\n")
        }
        manifest.append("</Publication>\n")

        return Package(ManifestCipher.encrypt(manifest.toString().toByteArray(Charsets.UTF_8)), chunks)
    }

    private fun topFolder(folder: File, file: File): String? =
            file.relativeTo(folder).invariantSeparatorsPath.split('/').let { if (it.size > 1) it[0] else null }

    private fun zip(guid: String, folder: File, files: List<File>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            files.forEach {
                zip.putNextEntry(ZipEntry("$guid/" + it.relativeTo(folder).invariantSeparatorsPath).apply { time = it.lastModified() })
                zip.write(it.readBytes())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }
}

/**
 * The manifest cipher of util/Extensions.kt decyptManifest (AES/CBC/PKCS5Padding), run the other
 * way. Its key and IV come from the app's own Util.deScrambleHexString and
 * Util.convertHexStringToBytes, applied to the scrambled strings that Extensions.kt holds.
 */
internal object ManifestCipher {
    fun encrypt(plain: ByteArray): ByteArray {
        val iv = Util.convertHexStringToBytes(Util.deScrambleHexString(toBeDecodedIv))
        val key = Util.convertHexStringToBytes(Util.deScrambleHexString(toBeDecodedKey))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(plain)
    }
}
