/*
 * Checks that each of the two cover-image loaders, given an entity whose URL names an issue whose
 * cover is missing at both resolutions, sets useLowResThumbnail and then stops. For each loader it
 * counts server requests that mention the issue, first after one settle and again after a second
 * settle. The two counts must be equal.
 */
package com.example.breton.publicationxmlparser.util

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UtilTest {

    @Test
    fun aCoverMissingInBothResolutionsIsNotAskedForAgainAndAgain() {
        Device.boot()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The request list keeps growing across both loop passes, so each pass subtracts the count
        // taken in `before` and measures only its own loader.
        fun requests() = Device.server.requests.count { "no-such-issue" in it }
        // Both loaders take (ImageView, MiradoEntity), so the same steps run once for each through
        // a function reference.
        for (load in listOf(Util::loadPublicationShowcaseImage, Util::loadPublicationPubDetailImage)) {
            val before = requests()
            val entity = MiradoEntity().apply { url = "http://content.example/zen-cart/pubs/no-such-issue/no-such-issue.zip" }
            // The view gets a fixed 100 x 100 size and becomes the content view before loading, so
            // it is attached to the window when the loader runs.
            val view = ImageView(activity).apply { layoutParams = ViewGroup.LayoutParams(100, 100) }
            activity.setContentView(view)
            load(view, entity)
            Device.settle()
            val asked = requests() - before
            // A request made after the first settle would raise the count seen in the final
            // assertion above `asked`.
            Device.settle()

            // The showcase size, then once more as the low-resolution one; then no more.
            assertTrue(entity.useLowResThumbnail && asked > 0)
            assertEquals(asked, requests() - before)
        }
    }
}
