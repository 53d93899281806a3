/*
 * Runs the bookshelf's repository work off the main thread and reports results to a
 * DownloadedPubView. Each call submits one task to the pool, and the callbacks run on that pool
 * thread, so the view must switch to the UI thread itself.
 */
package com.example.breton.publicationxmlparser.bookshelf

import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DownloadedPubPresenter(
    private val downloadedPubView: DownloadedPubView,
    private val pubRepository: DownloadedPubRepository,
    private val threadPool: ExecutorService? = Executors.newCachedThreadPool()
) {
    
    fun loadPubs() {
        // If threadPool is null, nothing runs and no callback fires. An empty result goes to
        // displayNoPubs instead of displayPubs.
        threadPool?.execute {
            val downloadedPubs = pubRepository.getDownloadedPubs()
            if (downloadedPubs.isNotEmpty()) downloadedPubView.displayPubs(downloadedPubs)
            else downloadedPubView.displayNoPubs()
        }
    }

    fun deletePub(miradoEntity: MiradoEntity) {
        threadPool?.execute {
            if (pubRepository.deletePub(miradoEntity)) {
                downloadedPubView.pubDeleted()
            } else {
                downloadedPubView.pubNotDeleted()
            }
        }
    }
}
