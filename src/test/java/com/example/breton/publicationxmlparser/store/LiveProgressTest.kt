/*
 * Starts the download of publication 101 from its detail screen while the storefront and container
 * 10's screen stay open, and requires all three screens to show the download in progress.
 * stepUntil runs until three progress bars are visible with progress strictly between 0 and 100:
 * the storefront row at position 2, the container's row 0 and the detail's own bar. The download
 * is stopped in finally, whatever the outcome.
 */
package com.example.breton.publicationxmlparser.store

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LiveProgressTest {

    @After
    fun close() = closeScreens()

    /**
     * Null when no view holder is bound at this adapter position or its row has no progress bar;
     * the condition below treats that as not yet shown.
     */
    private fun RecyclerView.progressOfRow(position: Int): ProgressBar? =
            findViewHolderForAdapterPosition(position)?.itemView?.findViewById(R.id.storeItemProgress)

    @Test
    fun aRunningDownloadShowsOnTheStorefrontTheContainerScreenAndTheDetail() {
        val store = launchStorefront().get().storefrontList()
        store.rowAt(2)
        val intent = Intent(app, SelectedContainerActivity::class.java).putExtra("container", StoreEntityDbHelper.INSTANCE.getEntity(10))
        val daily = start(SelectedContainerActivity::class.java, intent).get()
        // Waits for the four entries, so the container list's row 0 exists before it is used.
        Device.waitFor { daily.displayedEntities.size == 4 }
        val dailyList = daily.findViewById<RecyclerView>(R.id.containerRecyclerView)!!
        dailyList.rowAt(0)
        val detail = openDetail(101)
        val action = detail.findViewById<Button>(R.id.pubDetailActionButton)!!
        Device.waitFor { action.text.toString() == "Download" }

        action.performClick()
        try {
            // The Daily Sample is the newest issue: the first cell on the storefront and on Daily Edition's screen.
            stepUntil {
                // 1..99 excludes 0 and 100, so a bar that has not started or has already finished
                // does not count.
                listOf(store.progressOfRow(2), dailyList.progressOfRow(0), detail.findViewById<ProgressBar>(R.id.pubDetailProgress))
                        .all { it != null && it.visibility == View.VISIBLE && it.progress in 1..99 }
            }
            assertEquals("Please wait", action.text.toString())
        } finally {
            PublicationDownloadManager.stopDownloadFor(detail.publication!!)
        }
    }
}
