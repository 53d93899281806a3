package com.example.breton.publicationxmlparser.viewer

import android.os.Looper
import android.view.View
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.standin.Device
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * A sample publication of the stand-in server (stubs/content/publications) put on disk the way
 * the download leaves it, and opened as the app opens it (Util.viewPublication).
 */
object SamplePublication {

    fun install(guid: String): File {
        val dir = File(Util.getPublicationDirectory(RuntimeEnvironment.getApplication()), guid)
        File("stubs/content/publications/$guid").copyRecursively(dir, overwrite = true)
        return dir
    }

    fun open(guid: String, name: String): ActivityController<PublicationViewerActivity> {
        val app = RuntimeEnvironment.getApplication()
        Util.viewPublication(app, MiradoEntity().apply { this.guid = guid; this.name = name })
        shadowOf(Looper.getMainLooper()).idle()
        return Robolectric.buildActivity(PublicationViewerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /** Waits until the viewer has hidden its loading bar, i.e. the pages are in the pager. */
    fun waitForPages(viewer: PublicationViewerActivity) {
        Device.waitFor { viewer.findViewById<View>(R.id.publicationLoadingIndicator)!!.visibility == View.GONE }
        Device.settle(300)
    }
}
