/*
 * Connects a detail screen to its data sources. Each request is posted to the main looper, makes
 * its lookup, billing, download or delete call there, and reports the outcome through the view
 * callbacks. No state is kept beyond the injected collaborators, so calls may come in any order.
 * Results always arrive after the calling method has returned.
 */
package com.example.breton.publicationxmlparser.store.pubdetail

import android.os.Handler
import android.os.Looper

import com.example.breton.publicationxmlparser.bookshelf.DownloadedPubRepository
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.store.billing.BillingRepository
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity

class PubDetailPresenter(
    val view: PubDetailView,
    private val pubDetailRepository: PubDetailRepository,
    val billingRepository: BillingRepository,
    private val downloadedPubRepository: DownloadedPubRepository) {
  fun getPubDetails(entityId: Int) {
    // The lookup runs on the main thread inside the posted block, so a missing id reaches the
    // screen as pubNotFound rather than as an exception to the caller.
    Handler(Looper.getMainLooper()).post {
      try {
        view.pubLoaded(pubDetailRepository.getEntity(entityId))
      } catch (e: NoEntityFoundException) {
        view.pubNotFound()
      }
    }
  }

  fun getPriceFor(entity: MiradoEntity) {
    Handler(Looper.getMainLooper()).post {
      val price = billingRepository.getPrice(entity)
      // The price is written onto the passed entity itself, so the view gets back the same object
      // with its price filled in.
      entity.price = price
      view.priceReadyFor(entity)
    }
  }

  fun downloadPub(entity: MiradoEntity) {
    Handler(Looper.getMainLooper()).post {
      PublicationDownloadManager.addDownloadFor(entity,
          false,
          false,
          false) }
  }
  fun deletePub(pub: MiradoEntity) {
    Handler(Looper.getMainLooper()).post {
      // The repository's boolean result alone decides which of the two callbacks fires.
      if (downloadedPubRepository.deletePub(pub)){
        view.pubDeleted()
      }
      else {
        view.pubNotDeleted()
      }
    }
  }
}
