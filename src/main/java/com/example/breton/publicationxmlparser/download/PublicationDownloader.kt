/*
 * Downloads one publication in groups of chunks and reports its progress. The constructor writes
 * the entity's properties to two pub.props files. startDownload then fetches and parses the
 * manifest on a new thread, and downloadNextGroup fetches each group's chunks over HTTP and queues
 * the group for unzipping. finishUnzip advances to the next group, so the groups run one after
 * another until the index reaches the group count. The flags paused, needsToStop and groupInFlight
 * are shared between the caller, the download thread and finishUnzip.
 */
package com.example.breton.publicationxmlparser.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.cpuIntensiveTaskManager.CPUIntensiveTaskManager
import com.example.breton.publicationxmlparser.cpuIntensiveTaskManager.TaskPriority
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.util.decyptManifest
import com.example.breton.publicationxmlparser.util.toFile
import com.example.breton.publicationxmlparser.viewer.PublicationViewerModel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class PublicationDownloader(private val ctx: Context,
                            val entity: MiradoEntity,
                            private val publicationsDir: File,
                            downloadsFolder: File,
                            val isPushPub: Boolean = false,
                            val isResumedDownload: Boolean = false,
                            val isAutoDownload: Boolean) {

    private val TAG = "PublicationDownloader"

    val downloadFolder: File? = File(downloadsFolder, entity.guid)

    /**
     * Starts true, so downloadNextGroup does nothing until startDownload clears it.
     */
    var paused = true

    private var downloading = false
    /**
     * Index of the next manifest group; it advances only when a group is already on disk or after
     * finishUnzip.
     */
    private var downloadGroupIndex = 0
    private var downloadManifest: DownloadManifest? = null
    private var needsToStop = false
    // True from a group's download until finishUnzip, which then starts the next group itself, so
    // a start meanwhile only clears paused.
    private var groupInFlight = false
    internal var isReadyToView = false

    internal var listener: PublicationDownloaderListener? = null

    /**
     * Writes the same properties to the download folder and to publicationsDir/guid. The second
     * file is deleted first so it is rewritten from scratch. An IOException is only printed, and
     * construction still completes.
     */
    init {
        downloadFolder?.mkdirs()

        try {
            val props = entity.toProperties()

            val propFile = File(this.downloadFolder, "pub.props")
            propFile.parentFile.mkdirs()
            propFile.createNewFile()

            val sdCardPropFile = File(publicationsDir, entity.guid + "/pub.props")
            sdCardPropFile.parentFile.mkdirs()

            if (sdCardPropFile.exists()) {
                sdCardPropFile.delete()
            }

            sdCardPropFile.createNewFile()

            var out: FileOutputStream? = FileOutputStream(propFile, false)
            props.store(out, null)
            out?.close()

            out = FileOutputStream(sdCardPropFile, false)
            props.store(out, null)
            out?.close()
        }
        catch (e: IOException) {
            e.printStackTrace()
        }

    }

    fun setPublicationDownloaderListener(listener: PublicationDownloaderListener) {
        this.listener = listener
    }

    /**
     * Only sets the flag: a chunk loop already running continues, and the chain stops at the next
     * downloadNextGroup call.
     */
    fun pauseDownload() {
        paused = true
        listener?.onPublicationDownloadPaused(this.entity)
    }

    /**
     * Each call starts a new thread. paused is cleared before the groupInFlight check, so a resume
     * during an unzip lets the pending finishUnzip continue the chain.
     */
    fun startDownload() {
        object : Thread() {
            override fun run() {
                paused = false
                if (groupInFlight) return
                downloading = true

                entity.deleteOldEditions(publicationsDir)

                // Reports progress from the .dat files already on disk; the total is 0 until the
                // manifest is read.
                updateEntity()

                if (downloadManifest == null) {
                    // A manifest that cannot be fetched or read pauses the download; a resume
                    // fetches it again.
                    downloadManifest = try { getManifest() } catch (e: Exception) {
                        Log.e(TAG, "manifest not read: ${e.message}")
                        pauseDownload()
                        return
                    }
                }

                downloadNextGroup()
            }
        }.start()
    }

    /**
     * needsToStop is checked before each chunk and at each group start. The listener is dropped
     * after the finish callback, so later status posts reach no one.
     */
    fun stopDownload() {
        needsToStop = true
        listener?.onPublicationDownloadFinished(this)
        this.listener = null
    }

    /**
     * Groups that are already downloaded are skipped by recursion. Any other group is downloaded
     * on the current thread and then unzipped.
     */
    private fun downloadNextGroup() {
        if (needsToStop) {
            return
        }

        if (paused) {
            return
        }

        val groupIndex = downloadGroupIndex

        // The completion check comes first, so reaching the group count reports the finish rather
        // than reading past the list.
        if (downloadManifest != null && downloadManifest!!.downloadGroups != null && groupIndex == downloadManifest!!.downloadGroups!!.size) {
            updateEntity()
            listener?.onPublicationDownloadFinished(this@PublicationDownloader)
            return
        }

        if (downloadManifest == null || downloadManifest!!.downloadGroups == null) {
            return
        }

        val group = downloadManifest!!.downloadGroups!!.get(downloadGroupIndex)

        group ?: return

        // A group that isDownloadedTo reports for the folder is skipped without being downloaded
        // or unzipped again.
        if (downloadFolder != null && group.isDownloadedTo(downloadFolder)) {
            downloadGroupIndex++
            updateEntity()
            downloadNextGroup()
            return
        }

        groupInFlight = true
        if (doGroupDownload(group)) {
            unzipGroup(group)
        } else {
            // A chunk that failed pauses the download at this group; a resume downloads it again.
            groupInFlight = false
            pauseDownload()
        }
    }

    /**
     * Runs on its caller's thread and continues the chain there, starting the next group's
     * download on that thread.
     */
    fun finishUnzip(pdfFiles: Array<File>) {
        groupInFlight = false
        for (pdfFile in pdfFiles) {
            listener?.onPdfFileUnzipped(pdfFile, entity)
        }
        downloadGroupIndex++
        downloadNextGroup()
    }

    fun setReadyToView() {
        val previouslyReadyToView = entity.isReadyToView
        isReadyToView = true
        updateEntity()
        // Auto-opens the viewer only on the first change to ready, when the build flag and the
        // preference allow it and no publication is open.
        if (BuildConfig.IS_USING_AUTO_OPEN && StorefrontPrefs.allowAutoOpen && !previouslyReadyToView && PublicationViewerModel.publication == null) {
            Util.viewPublication(ctx, entity)
        }
    }

    /**
     * Only queues the work; the group index is not advanced here but in finishUnzip.
     */
    private fun unzipGroup(group: DownloadGroup) {
        CPUIntensiveTaskManager.getInstance(ctx)
                .unzip(group, downloadFolder, publicationsDir, entity.id,
                        TaskPriority.Normal)
    }

    /**
     * False when a chunk could not be downloaded; its partial file is removed, so the group does
     * not count as downloaded.
     */
    private fun doGroupDownload(group: DownloadGroup): Boolean {
        for (chunk in group.chunks) {
            if (needsToStop) {
                break
            }

            Dlog.d(TAG, "requesting chunk: $chunk")

            // Each chunk is saved under the last path element of its URL in the download folder.
            val dat = File(downloadFolder, Util.getLastPathElement(chunk))
            val url = URL(chunk)
            val c = url.openConnection() as HttpURLConnection
            try {
                // 5 s to connect and 10 s for each read; a timeout ends in the catch below.
                c.connectTimeout = 5000
                c.readTimeout = 10000
                c.connect()

                c.inputStream.toFile(dat)

                updateEntity()
                Dlog.d(TAG, "chunk downloaded: " + dat)
            }
            catch (e: Exception) {
                Log.e(TAG, if (e.message != null) e.message else "")
                dat.delete()
                Thread.currentThread().interrupt()
                return false
            }
            finally {
                c.disconnect()
            }

        }

        Dlog.d(TAG, "group downloaded: " + group.identifier)
        return true
    }

    /**
     * Counts the files on the calling thread, but sets the entity fields and notifies the listener
     * on the main thread.
     */
    private fun updateEntity() {
        if (downloadFolder != null) {
            // Downloaded chunks are the .dat files in the download folder
            val downloaded = downloadFolder.list { _, name -> name.endsWith(".dat") }.size

            // For example, 3 .dat files out of 12 total chunks gives 25.
            // Before the manifest is read the total is unknown (0), so the percentage stays 0.
            val total = downloadManifest?.totalChunkCount?:0
            val percentage = if (total == 0) 0 else Math.round(downloaded / total.toFloat() * 100)

            Handler(Looper.getMainLooper()).post {
                entity.percentDownloaded = percentage
                entity.isReadyToView = isReadyToView
                listener?.onPublicationStatusChanged(entity)

            }
        }
    }

    /**
     * Any exception from the connection or the parser propagates to startDownload, which pauses
     * the download.
     */
    private fun getManifest(): DownloadManifest {
        val url = URL(entity.url)
        val urlString = url.toString()
        // For a URL ending "a/b/m.xml", the last segment is replaced by an empty string, so the
        // join gives a base ending "a/b/" for resolving chunk paths.
        val urlComp = urlString.split("/").toTypedArray()
        urlComp[urlComp.size -1] = ""

        val base = TextUtils.join("/", urlComp)

        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 15000
        c.connect()

        val parser = DownloadManifestParser()

        // The response stream passes through decyptManifest before it is parsed against the base.
        return parser.parse(c.inputStream.decyptManifest(), base)
    }

}
