package com.example.breton.publicationxmlparser.cpuIntensiveTaskManager

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.example.breton.publicationxmlparser.download.DownloadGroup
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * The UnzipTask
 *
 * Writes the files from the DownloadGroup to a single file to be read by the ZipInputStream.
 * Iterates over the zip entries and writes them to the publicationsDir while taking note of
 * the pdf files extracted. When this process is complete and removal of the zip file is done
 * a broadcast is sent with the pdf's extracted.
 */
class UnzipTask(private val context: Context,
                private val downloadGroup: DownloadGroup,
                private val downloadFolder: File?,
                private val publicationsDir: File?,
                private val entityID: Int,
                private val taskID: Int): Runnable {

    companion object {
        const val TAG = "[UnzipTask]"
    }

    override fun run() {

        Dlog.d(TAG, "unzipping group: ${downloadGroup.identifier}")

        // A random name keeps tasks that share downloadFolder from appending into the same zip.
        // The finally block always deletes this file.
        val file = File(downloadFolder, "${UUID.randomUUID()}.zip")
        val pdfFiles = ArrayList<File>()
        var zin: ZipInputStream? = null

        try {
            //A file with .zip is created in the downloadFolder
            //The contents from the DownloadGroup are split in pieces (chunks)
            for (chunk in downloadGroup.chunks) {
                val name = Util.getLastPathElement(chunk)
                val chunkFile = File(downloadFolder, name)
                // Chunks are appended in list order, so that order must match the order the
                // archive was split in. A missing chunk file throws FileNotFoundException, which
                // the outer IOException handler catches.
                writeFileInputStreamToFile(FileInputStream(chunkFile), file)
            }

            //For each entry in the zip file the data is written to a file with the entry's name
            //When the file is a .pdf it's added to the pdfFiles array
            Dlog.d(TAG, "Wrote zip currentFile : $file")
            zin = ZipInputStream(BufferedInputStream(FileInputStream(file)))

            var ze: ZipEntry? = zin.nextEntry

            val buffer = ByteArray(1024)
            var len: Int

            while (ze != null) {
                // Backslash separators are turned into forward slashes, so such entries still land
                // in subdirectories.
                val fileName = ze.name.replace("\\", "/")
                val currentFile = File(publicationsDir, fileName)

                if (ze.isDirectory) {
                    ze = zin.nextEntry
                    continue
                }

                //Entries that would end up outside the publicationsDir are skipped
                if (publicationsDir != null &&
                        !currentFile.canonicalPath.startsWith(publicationsDir.canonicalPath + File.separator)) {
                    ze = zin.nextEntry
                    continue
                }

                currentFile.parentFile.mkdirs()
                if (currentFile.exists()) currentFile.delete()

                FileOutputStream(currentFile).use { fileoutputstream ->
                    do {
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so each loop writes one entry.
                        len = zin.read(buffer)
                        if (len > 0) {
                            fileoutputstream.write(buffer, 0, len)
                        }
                    } while (len > 0)
                }
                // The match is case-sensitive, so an entry ending in ".PDF" is extracted but not
                // reported.
                if (currentFile.extension == "pdf") pdfFiles.add(currentFile)


                ze = zin.nextEntry
            }

        } catch (e: IOException) {
            Log.e(TAG, "unzipGroup : ${e.message}")
        } finally {
            // This runs even after an IOException. In that case pdfFiles holds only the entries
            // completed before the failure.
            zin?.close()
            file.delete()
            val broadcast = Intent("UNZIP_TASK_FINISHED")
            val broadcastManager = LocalBroadcastManager.getInstance(context)
            broadcast.putExtra("entityID", entityID)
            // The cast picks the Serializable overload, so receivers read an Array<File>.
            broadcast.putExtra("pdfFiles", pdfFiles.toTypedArray() as Serializable)
            broadcast.putExtra("taskID", taskID)
            broadcastManager.sendBroadcast(broadcast)
        }
    }

    /**
     * This writes the content from the chunk file to the zip file.
     */
    private fun writeFileInputStreamToFile(input: FileInputStream, file: File) {
        // Append mode is what joins the chunks. Both streams are closed, and an error reaches
        // run's handler, so a short copy is not unzipped.
        input.use {
            FileOutputStream(file, true).use { stream ->
                val buf = ByteArray(1024)
                var len = input.read(buf)
                while (len > 0) {
                    stream.write(buf, 0, len)
                    len = input.read(buf)
                }
            }
        }
    }

}
