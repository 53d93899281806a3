package com.example.breton.publicationxmlparser.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.example.breton.publicationxmlparser.Messages
import com.example.breton.publicationxmlparser.cpuIntensiveTaskManager.CPUIntensiveTaskManager
import com.example.breton.publicationxmlparser.cpuIntensiveTaskManager.TaskPriority
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import java.io.File

/**
 * Owns the running publication downloads and joins them to the CPU-intensive task queue.
 *
 * - Each download is a PublicationDownloader into Util.getDownloadsDirectory (chunks and a copy of
 *   pub.props) and Util.getPublicationDirectory (the unzipped publication), held in
 *   [publicationDownloaders], with this object as its listener.
 * - Progress and pauses go out as the local broadcast PUBLICATION_UPDATED with the entity in the
 *   Parcelable extra "miradoEntity".
 * - UnzipTask reports UNZIP_TASK_FINISHED (extras entityID, pdfFiles, taskID). The PDFs go to the
 *   matching downloader's finishUnzip, which queues a SinglePageRenderTask per PDF (through
 *   onPdfFileUnzipped) and starts the next group. Render tasks report RENDER_TASK_FINISHED (taskID).
 *   Both end with CPUIntensiveTaskManager.finishCurrentTask, which lets the next task run.
 * - When a downloader has handled all its groups it reports itself finished: the publication is
 *   marked ready to view and its download folder is deleted. The downloader stays in the list, so
 *   the downloads screen shows it as finished, until the publication is deleted. A pub.props left
 *   in the downloads folder therefore marks an unfinished download, which
 *   checkForUnfinishedDownloads resumes at app start.
 *
 * The list is changed on the main thread only, since its change listeners touch views.
 */
object PublicationDownloadManager : PublicationDownloaderListener {

    private const val TAG = "[PublicationDownloadManager]"

    private lateinit var context: Context

    val publicationDownloaders = DownloadList<PublicationDownloader>()

    /**
     * The function form of [publicationDownloaders], for the callers that use it. Renamed on the
     * JVM so it does not clash with the property's getter.
     */
    @JvmName("publicationDownloadersList")
    fun getPublicationDownloaders(): DownloadList<PublicationDownloader> = publicationDownloaders

    private val taskFinishedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Messages.UNZIP_TASK_FINISHED -> onUnzipTaskFinished(intent)
                Messages.RENDER_TASK_FINISHED -> finishTask(intent.getIntExtra("taskID", -1))
            }
        }
    }

    fun init(context: Context) {
        // A second init (a new Application in the same process) moves the receiver to the new
        // context.
        if (this::context.isInitialized) {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(taskFinishedReceiver)
        }
        this.context = context.applicationContext ?: context

        val filter = IntentFilter()
        filter.addAction(Messages.UNZIP_TASK_FINISHED)
        filter.addAction(Messages.RENDER_TASK_FINISHED)
        LocalBroadcastManager.getInstance(this.context).registerReceiver(taskFinishedReceiver, filter)
    }

    /**
     * Starts downloading the publication, unless a download for it is already in the list. May be
     * called from any thread; the downloader is created and added on the main thread.
     */
    fun addDownloadFor(entity: MiradoEntity, isPushPub: Boolean, isResumedDownload: Boolean, isAutoDownload: Boolean) {
        runOnMainThread {
            if (findDownloaderFor(entity) != null) {
                Dlog.d(TAG, "already downloading ${entity.guid}")
                return@runOnMainThread
            }

            val downloader = PublicationDownloader(context, entity,
                    Util.getPublicationDirectory(context),
                    Util.getDownloadsDirectory(context),
                    isPushPub, isResumedDownload, isAutoDownload)
            downloader.setPublicationDownloaderListener(this)
            publicationDownloaders.add(downloader)

            Dlog.d(TAG, "starting download of ${entity.guid}")
            downloader.startDownload()
        }
    }

    fun isPublicationDownloading(entity: MiradoEntity): Boolean = findDownloaderFor(entity) != null

    /**
     * Stops the publication's download for good: the downloader leaves the list first, so its
     * finish report is not taken for a completed download, and its download folder is deleted, so
     * it is not resumed at the next start.
     */
    fun stopDownloadFor(entity: MiradoEntity) {
        val downloader = findDownloaderFor(entity) ?: return
        publicationDownloaders.remove(downloader)
        downloader.stopDownload()
        deleteDownloadFolder(downloader)
    }

    fun pauseDownloadFor(downloader: PublicationDownloader) {
        downloader.pauseDownload()
    }

    /**
     * startDownload carries on at the downloader's current group with the manifest it already has.
     * A finished downloader has nothing left to resume.
     */
    fun resumeDownloadFor(downloader: PublicationDownloader) {
        if (!downloader.isReadyToView) downloader.startDownload()
    }

    /**
     * Resumes every download whose pub.props is still in the downloads folder (one folder per
     * guid). A pub.props that cannot be read is logged and skipped.
     */
    fun checkForUnfinishedDownloads() {
        val folders = Util.getDownloadsDirectory(context).listFiles() ?: return
        for (folder in folders) {
            if (!folder.isDirectory) continue
            val propsFile = File(folder, "pub.props")
            if (!propsFile.exists()) continue

            try {
                val entity = MiradoEntity(propsFile)
                if (entity.guid.isEmpty()) {
                    Log.e(TAG, "no guid in ${propsFile.absolutePath}")
                    continue
                }
                Dlog.d(TAG, "resuming unfinished download of ${entity.guid}")
                addDownloadFor(entity, false, true, false)
            } catch (e: Exception) {
                Log.e(TAG, "cannot read ${propsFile.absolutePath}: $e")
            }
        }
    }

    /**
     * The path of the two pages' spread image when it has been rendered. Otherwise queues its
     * rendering, ahead of normal tasks, and returns null; SPREAD_RENDERED reports it when done.
     */
    fun tryGetSpreadImageFilePath(page1: OVPage?, page2: OVPage?): String? {
        val leadPage = page1 ?: page2 ?: return null
        val spreadFile = leadPage.spreadJpegFile
        if (spreadFile.exists()) {
            return spreadFile.absolutePath
        }
        queueSpreadRender(page1, page2)
        return null
    }

    /**
     * The path of the two pages' spread preview when it exists. Otherwise the best image there
     * is: the spread itself, or else (after queueing the spread's rendering) the lead page's
     * thumbnail.
     */
    fun tryGetSpreadPreviewFilePath(page1: OVPage?, page2: OVPage?): String {
        val leadPage = page1 ?: page2 ?: return ""
        val previewFile = leadPage.spreadPreviewJpegFile
        if (previewFile.exists()) {
            return previewFile.absolutePath
        }
        val spreadFile = leadPage.spreadJpegFile
        if (spreadFile.exists()) {
            return spreadFile.absolutePath
        }
        queueSpreadRender(page1, page2)
        return leadPage.thumbnailFile.absolutePath
    }

    // PublicationDownloaderListener

    override fun onPublicationStatusChanged(pub: MiradoEntity) {
        sendPublicationUpdated(pub)
    }

    override fun onPublicationDownloadPaused(pub: MiradoEntity) {
        // The downloads screen redraws on this, so its button shows the paused state.
        sendPublicationUpdated(pub)
    }

    /**
     * Called when the downloader has handled all its groups, and also by stopDownload. A
     * downloader still in the list finished its work: the publication is marked ready and its
     * download folder is deleted.
     */
    override fun onPublicationDownloadFinished(downloader: PublicationDownloader) {
        runOnMainThread {
            if (publicationDownloaders.none { it === downloader }) {
                return@runOnMainThread
            }
            Dlog.d(TAG, "download of ${downloader.entity.guid} finished")
            // setReadyToView counts the chunks in the download folder, so it runs before the
            // folder goes.
            downloader.setReadyToView()
            deleteDownloadFolder(downloader)
        }
    }

    override fun onPdfFileUnzipped(pdfFile: File, entity: MiradoEntity) {
        CPUIntensiveTaskManager.getInstance(context).renderPage(pdfFile, entity, TaskPriority.Normal)
    }

    // Task queue

    private fun onUnzipTaskFinished(intent: Intent) {
        val taskID = intent.getIntExtra("taskID", -1)
        val entityID = intent.getIntExtra("entityID", -1)
        val pdfFiles = (intent.getSerializableExtra("pdfFiles") as? Array<*>)
                ?.filterIsInstance<File>()
                ?.toTypedArray()
                ?: arrayOf()

        val downloader = publicationDownloaders.firstOrNull { it.entity.id == entityID }
        if (downloader != null) {
            // finishUnzip goes on to download the next group, so it leaves the main thread.
            Thread { downloader.finishUnzip(pdfFiles) }.start()
        } else {
            Dlog.d(TAG, "unzip finished for entity $entityID, which is no longer downloading")
        }

        finishTask(taskID)
    }

    private fun finishTask(taskID: Int) {
        CPUIntensiveTaskManager.getInstance(context).finishCurrentTask(taskID)
    }

    // Helpers

    private fun findDownloaderFor(entity: MiradoEntity): PublicationDownloader? =
            publicationDownloaders.firstOrNull { it.entity.id == entity.id }

    private fun queueSpreadRender(page1: OVPage?, page2: OVPage?) {
        try {
            CPUIntensiveTaskManager.getInstance(context).renderPageSpread(page1, page2, TaskPriority.High)
        } catch (e: Exception) {
            Log.e(TAG, "cannot queue spread render: $e")
        }
    }

    private fun sendPublicationUpdated(pub: MiradoEntity) {
        val intent = Intent(Messages.PUBLICATION_UPDATED)
        intent.putExtra("miradoEntity", pub)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun deleteDownloadFolder(downloader: PublicationDownloader) {
        downloader.downloadFolder?.deleteRecursively()
    }

    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
