/*
 * Drives the app as far as its chain of activities goes. After the three Device calls, it builds
 * each activity the app starts, one at a time, in the order they were started. It then prints the
 * last activity still open as an indented tree of views and tries to save its pixels as a PNG.
 */
package com.example.breton.publicationxmlparser

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.breton.standin.Device
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/**
 * The start, not a test: Robolectric is the app's host here. It does the host's part and no
 * more: the stand-in server, App from the manifest, the Play Store's billing stand-in, the
 * launcher activity and every activity the app starts, then it prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        Device.installPlayStore()
        Device.boot()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        // Each pass takes one activity through create, start and resume, then takes the next
        // intent the app started; the loop ends when no started intent is left.
        while (intent != null) {
            println("== starting ${intent.component?.className}")
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            Device.settle()
            // An activity that finishes while starting is not kept, so screen ends as the last
            // activity left open.
            if (!activity.isFinishing) screen = activity
            intent = shadowOf(app).nextStartedActivity
        }
        val shown = screen ?: return
        println("== resumed activity: ${shown.javaClass.name}")
        printViews(shown.window.decorView, "")
        saveScreen(shown.window.decorView)
    }

    private fun printViews(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // An id with no resource entry makes the lookup throw, and the view then prints with no id
        // name.
        val id = if (view.id != View.NO_ID) try {
            " #" + view.resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            ""
        } else ""
        // For example, a visible TextView with id title showing Hi, one level below the root,
        // prints as two spaces and then TextView #title "Hi".
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it), "$indent  ") }
    }

    private fun saveScreen(root: View) {
        try {
            // createBitmap throws when the decor view has zero width or height, and the catch
            // below reports that.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screen saved to ${file.path}")
        } catch (e: Throwable) {
            println("== no screen image: native graphics did not run here (${e.message})")
        }
    }
}
