/*
 * Builds one side-by-side spread image from the high-resolution JPEGs of up to two pages, saves it
 * as a JPEG, and saves a smaller preview sized from the pages' thumbnail files. The task first
 * reads each page's pixel size to size a single RGB_565 canvas. It then decodes, draws and
 * recycles the left page and the right page in turn. It returns early, without rendering, when
 * neither page is given, when a given page's source JPEG is missing, or when the spread file
 * already exists. A RENDER_TASK_FINISHED broadcast with the task ID is sent after every run.
 */
package com.example.breton.publicationxmlparser.cpuIntensiveTaskManager

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.media.ThumbnailUtils
import android.support.v4.content.LocalBroadcastManager
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * Either page may be null for a single-page spread, and taskID is only echoed back in the finish
 * broadcast.
 */
class SpreadRenderTask(private val localBroadcastManager: LocalBroadcastManager, private val leftPage: OVPage?, private val rightPage: OVPage?, private val taskID: Int): Runnable {

    companion object {
        const val TAG = "[SpreadRenderTask]"
    }

    override fun run() {
        var leftBitmap: Bitmap? = null
        var rightBitmap: Bitmap? = null
        var combinedBitmap: Bitmap? = null
        try {
            Dlog.d("[CPUIntensiveTaskManager]", "[taskID: $taskID] running SpreadRenderTask ${leftPage?.hiresJpegFile?.name} ${rightPage?.hiresJpegFile?.name}")

            // nothing to render return
            if (leftPage == null && rightPage == null) {
                // A return inside the try still runs the finally block, so even skipped runs
                // report RENDER_TASK_FINISHED.
                return
            }
            // ensure hiresJpegFile has been created, before attempting to generate spread image
            if (leftPage != null) {
                // A missing source on either side aborts the whole spread rather than rendering
                // one half alone.
                if (!leftPage.hiresJpegFile.exists()) {
                    return
                }
            }
            if (rightPage != null) {
                if (!rightPage.hiresJpegFile.exists()) {
                    return
                }
            }

            val spreadJpegFile: File = when {
                // When both pages exist, the left page's output path is used.
                leftPage != null -> leftPage.spreadJpegFile
                rightPage != null -> rightPage.spreadJpegFile
                else -> return
            }
            // return if already exists - No need to run this task again
            if (spreadJpegFile.exists()) {
                // Skipping an existing file lets the same spread be queued repeatedly without
                // redoing the work.
                return
            }

            Dlog.d(TAG, "========================================= START")
            Dlog.d(TAG, "[0] available memory = " + Util.availableMemoryString())

            // render combined image
            var leftDimensions: Point? = null
            var rightDimensions: Point? = null
            var combinedBitMapDimensions = Point(0, 0)

            if (leftPage != null) {
                leftDimensions = Util.getSizeOfBitmap(leftPage.hiresJpegFile.absolutePath)
                Dlog.d(TAG, "left dimensions = ${leftDimensions?.x} x ${leftDimensions?.y}")

                if (leftDimensions != null) {
                    // Widths add and the height is the taller page: a 1000x1400 left and a
                    // 1000x1500 right give a 2000x1500 canvas.
                    combinedBitMapDimensions = Point(combinedBitMapDimensions.x + leftDimensions.x, max(combinedBitMapDimensions.y, leftDimensions.y))
                }
            }

            if (rightPage != null) {
                rightDimensions = Util.getSizeOfBitmap(rightPage.hiresJpegFile.absolutePath)
                Dlog.d(TAG, "right dimensions = ${rightDimensions?.x} x ${rightDimensions?.y}")

                if (rightDimensions != null) {
                    combinedBitMapDimensions = Point(combinedBitMapDimensions.x + rightDimensions.x, max(combinedBitMapDimensions.y, rightDimensions.y))
                }
            }

            // If the dimensions of either image cannot be read,
            // the combined width is extended by the width of the other image
            run {
                // With the left size unreadable and the right at 800x1200, the width goes from 800
                // to 1600 at height 1200, and nothing is drawn into the left half.
                if (leftDimensions == null && rightDimensions != null) { combinedBitMapDimensions = Point(combinedBitMapDimensions.x + rightDimensions.x, combinedBitMapDimensions.y) }
                if (rightDimensions == null && leftDimensions != null) { combinedBitMapDimensions = Point(combinedBitMapDimensions.x + leftDimensions.x, combinedBitMapDimensions.y) }
            }

            Dlog.d(TAG, "[1] available memory = " + Util.availableMemoryString())
            // RGB_565 stores two bytes per pixel with no alpha; if neither size was read, the zero
            // width makes createBitmap throw, which the catch below absorbs.
            combinedBitmap = Bitmap.createBitmap(combinedBitMapDimensions.x, combinedBitMapDimensions.y, Bitmap.Config.RGB_565)
            val canvas = Canvas(combinedBitmap)
            Dlog.d(TAG, "[2] available memory = " + Util.availableMemoryString())

            if (leftPage != null && leftDimensions != null) {
                // The left page passes END and the right page passes START.
                leftBitmap = Util.getScaledBitmapFromFile(leftPage.hiresJpegFile.absolutePath, leftDimensions.x, leftDimensions.y, Matrix.ScaleToFit.END)
                Dlog.d(TAG, "[3.5] available memory = " + Util.availableMemoryString())
                if (leftBitmap != null) {
                    Dlog.d(TAG, "leftBitmap size = ${Util.humanReadableByteCount(leftBitmap.byteCount.toLong(), true)}")
                    // The page is centred vertically: on a 1500-high canvas, a 1400-high page is
                    // drawn at y = 50.
                    canvas.drawBitmap(leftBitmap, 0f, ((combinedBitmap.height - leftBitmap.height) / 2).toFloat(), null)
                    // Recycling right after drawing means the left page's pixels are released
                    // before the right page is decoded.
                    leftBitmap.recycle()
                }
            }

            if (rightPage != null && rightDimensions != null) {
                rightBitmap = Util.getScaledBitmapFromFile(rightPage.hiresJpegFile.absolutePath, rightDimensions.x, rightDimensions.y, Matrix.ScaleToFit.START)
                Dlog.d(TAG, "[3.5] available memory = " + Util.availableMemoryString())
                if (rightBitmap != null) {
                    Dlog.d(TAG, "rightBitmap size = ${Util.humanReadableByteCount(rightBitmap.byteCount.toLong(), true)}")
                    // The right page starts at half the canvas width, for example x = 1000 on a
                    // 2000-wide canvas.
                    canvas.drawBitmap(rightBitmap, (combinedBitmap.width / 2).toFloat(), ((combinedBitmap.height - rightBitmap.height) / 2).toFloat(), null)
                    rightBitmap.recycle()
                }
            }

            Dlog.d(TAG, "[4] available memory = " + Util.availableMemoryString())
            Dlog.d(TAG, "combinedBitmap size = ${Util.humanReadableByteCount(combinedBitmap.byteCount.toLong(), true)}")

            // save full resolution spread
            val fileOutputStream = FileOutputStream(spreadJpegFile)
            combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
            Dlog.d(TAG, "JPEG WRITTEN: ${spreadJpegFile.absolutePath}")

            // save spread preview
            val spreadPreviewJpegFile = when {
                leftPage != null -> leftPage.spreadPreviewJpegFile
                rightPage != null -> rightPage.spreadPreviewJpegFile
                else -> { return}
            }
            // The preview is checked on its own, so an existing preview is kept even when the
            // spread itself was just written.
            if (!spreadPreviewJpegFile.exists()) {
                createCombinedThumbnail(combinedBitmap, spreadPreviewJpegFile)
            }

            combinedBitmap.recycle()
            // SPREAD_RENDERED is reached only when the full-size JPEG was written, because any
            // exception before this point jumps to the catch.
            localBroadcastManager.sendBroadcast(Intent("SPREAD_RENDERED").putExtra("spreadJpegFile", spreadJpegFile.absolutePath))

        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so the finish broadcast below still goes out.
            Dlog.d(TAG, "Unexpected error in SpreadRenderTask: ${e.stackTrace}")
        }
        finally {
            // These calls release any bitmap still held when an exception interrupted the normal
            // recycling.
            leftBitmap?.recycle()
            rightBitmap?.recycle()
            combinedBitmap?.recycle()

            Dlog.d(TAG, "[5] available memory = " + Util.availableMemoryString())
            Dlog.d(TAG, "========================================= END")

            localBroadcastManager.sendBroadcast(Intent("RENDER_TASK_FINISHED").putExtra("taskID", taskID))
        }
    }


    /**
     * Scales the finished spread down to the combined size of the two page thumbnails and writes
     * it to outputFile. Sizes that cannot be read count as zero.
     */
    private fun createCombinedThumbnail(combinedBitmap: Bitmap?, outputFile: File) {
        var combinedThumbnail: Bitmap? = null
        try {
            // Get page thumbnail file dimensions
            val leftDimensions = if (leftPage != null) {
                Util.getSizeOfBitmap(leftPage.thumbnailFile.absolutePath) ?: Point(0, 0)
            } else {
                Point(0, 0)
            }
            val rightDimensions = if (rightPage != null) {
                Util.getSizeOfBitmap(rightPage.thumbnailFile.absolutePath) ?: Point(0, 0)
            } else {
                Point(0, 0)
            }

            // Render thumbnail for combined image
            val width = (if (leftDimensions.x > 0) leftDimensions.x else  rightDimensions.x) + (if (rightDimensions.x > 0) rightDimensions.x else leftDimensions.x)
            val height = max(leftDimensions.y, rightDimensions.y)
            // ThumbnailUtils scales the spread and centre-crops it to exactly width by height.
            combinedThumbnail = ThumbnailUtils.extractThumbnail(combinedBitmap, width, height)

            // Save combined thumbnail
            val fileOutputStream = FileOutputStream(outputFile)
            combinedThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
            Dlog.d(TAG, "JPEG WRITTEN: ${outputFile.absolutePath}")
        } catch (e: Exception) {
            // Failures stay inside this method, so the caller still goes on to recycle the spread
            // and broadcast SPREAD_RENDERED.
            Dlog.d(TAG, "Unexpected error in SpreadRenderTask: ${e.stackTrace}")
        }finally {
            combinedThumbnail?.recycle()
        }
    }
}
