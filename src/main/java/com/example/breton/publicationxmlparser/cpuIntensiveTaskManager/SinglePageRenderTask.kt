package com.example.breton.publicationxmlparser.cpuIntensiveTaskManager

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.example.breton.publicationxmlparser.Messages
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Dlog
import java.io.File
import java.io.FileOutputStream

/**
 * Renders the first page of one page PDF into that page's hi-res JPEG, the image the viewer shows.
 *
 * Where the JPEG goes: a page's images live in `<publication>/<SourcePage name>/`, and
 * OVPage.getHiresJpegFile names the hi-res image after the page's `<jpg>` with ".jpg" turned into
 * "_HIRES.jpg". The PDF is unzipped into the same page folder under the same stem, so
 * `<folder>/page1.pdf` renders to `<folder>/page1_HIRES.jpg`.
 *
 * A JPEG that is already there (shipped in the zip, or rendered before) is kept. Either way, once
 * the JPEG exists, SINGLE_PAGE_RENDERED goes out with its path in `jpegFile`, which the page
 * showing it waits for. Like SpreadRenderTask, every run ends with RENDER_TASK_FINISHED and its
 * taskID, also after an error, so CPUIntensiveTaskManager's queue advances.
 */
class SinglePageRenderTask(private val context: Context,
                           private val pdfFile: File,
                           private val entity: MiradoEntity,
                           private val taskID: Int) : Runnable {

    companion object {
        const val TAG = "[SinglePageRenderTask]"

        /** The longest side of a rendered page, in pixels, whatever the screen. */
        private const val MAX_LONG_SIDE = 2048
        private const val JPEG_QUALITY = 90
    }

    override fun run() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        val jpegFile = hiresJpegFileFor(pdfFile)
        try {
            Dlog.d("[CPUIntensiveTaskManager]", "[taskID: $taskID] running SinglePageRenderTask ${pdfFile.name} (${entity.guid})")

            if (!jpegFile.exists()) {
                render(pdfFile, jpegFile)
            }

            if (jpegFile.exists()) {
                localBroadcastManager.sendBroadcast(Intent(Messages.SINGLE_PAGE_RENDERED).putExtra("jpegFile", jpegFile.absolutePath))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[taskID: $taskID] cannot render ${pdfFile.absolutePath}: $e")
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "[taskID: $taskID] out of memory rendering ${pdfFile.absolutePath}")
        } finally {
            localBroadcastManager.sendBroadcast(Intent(Messages.RENDER_TASK_FINISHED).putExtra("taskID", taskID))
        }
    }

    private fun hiresJpegFileFor(pdf: File): File = File(pdf.parentFile, pdf.nameWithoutExtension + "_HIRES.jpg")

    /**
     * Renders page 0 of the PDF at a size whose longer side is about twice the screen's longer
     * side (at most MAX_LONG_SIDE), on white, since JPEG has no transparency. The JPEG is written
     * to a temporary name and then renamed, so a reader never sees half a file.
     */
    private fun render(pdf: File, jpegFile: File) {
        var descriptor: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        var page: PdfRenderer.Page? = null
        var bitmap: Bitmap? = null
        val tmpFile = File(jpegFile.parentFile, jpegFile.name + ".tmp")
        try {
            val openDescriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)
            descriptor = openDescriptor
            val openRenderer = PdfRenderer(openDescriptor)
            renderer = openRenderer
            if (openRenderer.pageCount < 1) {
                Log.e(TAG, "[taskID: $taskID] ${pdf.absolutePath} has no pages")
                return
            }
            val openPage = openRenderer.openPage(0)
            page = openPage

            val metrics = context.resources.displayMetrics
            val longSide = Math.min(2 * Math.max(metrics.widthPixels, metrics.heightPixels), MAX_LONG_SIDE)
            // Page sizes are in points; the scale keeps the page's aspect ratio.
            val scale = longSide.toFloat() / Math.max(openPage.width, openPage.height)
            val width = Math.max(1, Math.round(openPage.width * scale))
            val height = Math.max(1, Math.round(openPage.height * scale))

            // PdfRenderer draws only into ARGB_8888 bitmaps.
            val pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap = pageBitmap
            pageBitmap.eraseColor(Color.WHITE)
            openPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

            val out = FileOutputStream(tmpFile)
            try {
                pageBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                out.flush()
            } finally {
                out.close()
            }
            if (!tmpFile.renameTo(jpegFile)) {
                Log.e(TAG, "[taskID: $taskID] cannot move ${tmpFile.absolutePath} to ${jpegFile.name}")
                return
            }
            Dlog.d(TAG, "JPEG WRITTEN: ${jpegFile.absolutePath} ($width x $height)")
        } finally {
            page?.close()
            renderer?.close()
            descriptor?.close()
            bitmap?.recycle()
            if (tmpFile.exists()) tmpFile.delete()
        }
    }
}
