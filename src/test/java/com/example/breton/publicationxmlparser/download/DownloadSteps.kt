package com.example.breton.publicationxmlparser.download

import com.example.breton.publicationxmlparser.cpuIntensiveTaskManager.CPUIntensiveTaskManager
import com.example.breton.publicationxmlparser.store.pubdetail.PubDetailRepository
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.standin.Device
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Steps the download and bookshelf tests share, done through the app's own calls. */
object DownloadSteps {

    /**
     * Boots the device with its Play Store (the detail screen binds billing, and Device keeps the
     * billing service of an earlier test, which a plain boot would attach again). The download
     * manager and the CPU task queue are singletons that outlive the app of another test in this
     * JVM: a task whose end that test never saw is ended, and the downloads it left are stopped.
     */
    fun boot() {
        Device.installPlayStore()
        Device.boot()
        CPUIntensiveTaskManager.getInstance(RuntimeEnvironment.getApplication()).finishCurrentTask(-1)
        stopEveryDownload()
    }

    /** Run after a test, so that the next test of this JVM finds no download of it in the list. */
    fun stopEveryDownload() {
        PublicationDownloadManager.publicationDownloaders.toList().forEach { PublicationDownloadManager.stopDownloadFor(it.entity) }
    }

    /** The catalogue entity, synced from the stand-in store as the store tab does. */
    fun catalogueEntity(id: Int): MiradoEntity {
        PubstoreRepository.syncPublist()
        return PubDetailRepository().getEntity(id)
    }

    /** Downloads the publication as the detail screen's presenter does, until it is ready to view. */
    fun download(entity: MiradoEntity) {
        PublicationDownloadManager.addDownloadFor(entity, false, false, false)
        Device.waitFor { entity.isReadyToView }
        Device.settle() // the page renders queued behind it
    }

    fun downloaderFor(entity: MiradoEntity): PublicationDownloader =
            PublicationDownloadManager.publicationDownloaders.single { it.entity.id == entity.id }

    fun publicationFolder(guid: String) = File(Util.getPublicationDirectory(RuntimeEnvironment.getApplication()), guid)

    fun downloadFolder(guid: String) = File(Util.getDownloadsDirectory(RuntimeEnvironment.getApplication()), guid)

    /**
     * Waits, without running the main looper, until the group that unpacks `file` of the
     * publication is unzipped. Its UNZIP_TASK_FINISHED then waits for the main looper, so the
     * downloader has that group in flight until the test runs the looper.
     */
    fun waitUntilUnzipped(guid: String, file: String) {
        val end = System.currentTimeMillis() + 20000
        while (!File(publicationFolder(guid), file).exists() || downloadFolder(guid).list()!!.any { it.endsWith(".zip") }) {
            check(System.currentTimeMillis() < end) { "$file of $guid not unzipped" }
            Thread.sleep(20)
        }
        Thread.sleep(300)
    }
}
