package com.example.breton.publicationxmlparser.config

import android.content.Context
import android.os.AsyncTask

import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.util.Dlog

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object HelpPageManager {
    lateinit var baseHelpPath: String
    private lateinit var context: Context

    private class DownloadHelpZipTask : AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg urls: String): Void? {
            val name = urls[0]
            val url = if (BuildConfig.IS_ZENCART) "http://content.example/zen-cart/ovplugin/$name" else "http://content.example/zen-cart/$name"
            var inputStream: InputStream? = null
            var zin: ZipInputStream? = null
            try {
                val url = URL(url)
                val connection = url.openConnection() as HttpURLConnection
                connection.connect()

                inputStream = connection.inputStream
                zin = ZipInputStream(inputStream)
                var entry: ZipEntry? = null
                val buffer = ByteArray(8192)
                // loop through all the files in a zip file and unzip them into a directory
                entry = zin.nextEntry
                while (entry != null) {
                    if (entry.name.contains(".DS") || entry.name.contains("__MACOS") || entry.isDirectory) {
                        entry = zin.nextEntry
                        continue
                    }

                    val fout = File(baseHelpPath + "/" + entry.name)

                    // skip entries that would land outside the help directory
                    if (!fout.canonicalPath.startsWith(File(baseHelpPath).canonicalPath + File.separator)) {
                        entry = zin.nextEntry
                        continue
                    }

                    fout.parentFile.mkdirs()

                    val fileOutput = FileOutputStream(fout)
                    BufferedOutputStream(fileOutput).use { bufOutput ->
                        var count = 0
                        count = zin.read(buffer)
                        while (count != -1) {
                            bufOutput.write(buffer, 0, count)
                            count = zin.read(buffer)
                        }
                        zin.closeEntry()
                    }
                    entry = zin.nextEntry
                }
                Dlog.d("Unzip","Unzipping complete. path :  $baseHelpPath")
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                zin?.close()
            }

            return null
        }

    }

    /**
     * init- must call on app load. sets up the base path that holds the unzipped help pages
     */
    fun init(ctx: Context) {
        context = ctx.applicationContext
        val file = File(context.filesDir, "help/")
        file.mkdirs()
        baseHelpPath = file.absolutePath
    }

    /**
     * downloadHelp- call when help needs to be downloaded.  This will download and unzip the help archive.
     * @param name - name of the .zip file
     */
    fun downloadHelp(name: String) {
        val task = DownloadHelpZipTask()
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name)
    }

    /**
     * getHelpUrl- return the URL of the help page
     * @param currentHelpName - name of the help archive; anything after the first "." is dropped
     */
    fun getHelpUrl(currentHelpName: String): String {
        val helpname = currentHelpName.split(".").first()
        return "file://" + File("$baseHelpPath/$helpname/index.html").path
    }

    /**
     * helpPageExists- check to see if the helppage has been downloaded already
     * @param currentHelpName - name of the help archive; anything after the first "." is dropped
     */
    fun helpPageExists(currentHelpName: String): Boolean {
        val helpname = currentHelpName.split(".").first()
        return File("$baseHelpPath/$helpname/index.html").exists()
    }

}
