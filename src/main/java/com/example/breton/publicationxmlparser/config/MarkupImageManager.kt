/*
 * Keeps a map from a type key to a cached image file and fills that file in the background.
 * setImageForType records the file and starts a download only when the file is not already on
 * disk. getImageForType reads the map.
 */
package com.example.breton.publicationxmlparser.config

import android.content.Context
import android.os.AsyncTask

import com.example.breton.publicationxmlparser.util.toFile

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object MarkupImageManager {

    val markupImages = HashMap<String, File>()

    fun setImageForType(context: Context, url: String, type: String) {
        markupImages[type] = context.cacheDir.let { File(it, "markup-imageUrls/" + url.split("/").last()) }
        markupImages[type]?.takeIf { !it.exists() }?.let { file ->
            file.parentFile.mkdirs()

            DownloadImageAndSaveTask(url, file).execute()

        }
    }

    /**
     * A null key or an unregistered type gives null; a registered file may not exist yet while its
     * download runs.
     */
    fun getImageForType(key: String?): File? = key?.let { markupImages[it] }

    private class DownloadImageAndSaveTask(val from: String, val to: File) : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String {
            val uri = URL(from)

            with(uri.openConnection() as HttpURLConnection) {
                connectTimeout = 5000
                readTimeout = 10000

                try {
                    connect()
                    // Nothing is written here, so the file stays absent and a later
                    // setImageForType retries.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP $responseCode $responseMessage"
                    }

                    inputStream.toFile(to)
                } catch (e: IOException) {
                    // A partly written file would count as present and never be downloaded again.
                    to.delete()
                    return "Download failed: ${e.message}"
                }

                // An empty string means the download succeeded.
                return ""
            }

        }

    }
}
