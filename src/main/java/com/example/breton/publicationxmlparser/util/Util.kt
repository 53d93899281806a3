/*
 * Gathers app-wide helpers that are called as stateless static methods: Glide image loading for
 * bookshelf, showcase and detail views, bitmap decoding and scaling from files, string and byte
 * conversions, the app's storage layout, download-status checks and launching the publication
 * viewer. Publications live in per-GUID folders under a "publications" directory in internal
 * storage. getPublicationDirectory creates that directory on demand, and removePubFromDevice,
 * checkDownloadedStatus and viewPublication all resolve a publication's folder the same way. The
 * three image loaders share one pattern: on a failed load they set useLowResThumbnail on the
 * entity and post a single retry, so that flag is the state carried between attempts.
 */
package com.example.breton.publicationxmlparser.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.example.breton.publicationxmlparser.analytics.AnalyticsManager
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.viewer.PublicationViewerActivity

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.HashMap
import java.util.Properties

object Util {
    private const val PUBLICATIONS_DIRECTORY = "publications"
    private const val DOWNLOADS_DIRECTORY = "downloads"
    val MYSQL_DATE_FORMAT = "yyyy-MM-dd hh:mm:ss"

    /**
     * Uses the label resource when the manifest declares one; a labelRes of 0 means the label was
     * given as a literal string, so nonLocalizedLabel is read instead.
     */
    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    /**
     * Takes the text after the last dot in the whole path, so "/data/pic.png" gives "png"; a path
     * with no dot, or whose only dot is its first character, gives an empty string.
     */
    fun getExtension(f: File): String {
        val extension: String?
        val fileName = f.path
        val i = fileName.lastIndexOf('.')

        extension = if (i > 0) {
            fileName.substring(i + 1)
        } else {
            ""
        }
        return extension!!
    }

    /**
     * Loads the density-specific thumbnail at its original size rather than the view's size. On
     * failure the entity's useLowResThumbnail flag is set and the load is posted again, so the
     * retry happens at most once for that entity; both listener methods return false so Glide
     * still delivers the result or error to the view.
     */
    fun loadPublicationBookshelfImage(imageView: ImageView, entity: MiradoEntity) {
        val thumbnailForScale = entity.getThumbnailForScale(imageView.context.resources.displayMetrics.density)
        val options = RequestOptions()
        options.override(Target.SIZE_ORIGINAL);
        Glide.with(imageView.context)
                .load(thumbnailForScale)
                .listener(object :RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        // retry once with the low resolution thumbnail
                        if (!entity.useLowResThumbnail) {
                            entity.useLowResThumbnail = true
                            // Posting defers the retry until this callback has returned, instead
                            // of starting a new Glide request from inside it.
                            Handler().post({
                                loadPublicationBookshelfImage(imageView, entity)
                            })
                        }

                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                })
                .apply(options)
                .into(imageView)
    }

    /**
     * Hides the view until the image arrives, so an empty view is not shown; visibility is
     * restored only in onResourceReady.
     */
    fun loadPublicationShowcaseImage(imageView: ImageView, entity: MiradoEntity) {
        val showcaseForScale = entity.getShowcaseForScale(imageView.context.resources.displayMetrics.density)
        imageView.visibility = View.INVISIBLE

        Glide.with(imageView.context)
                .load(showcaseForScale)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        imageView.visibility = View.VISIBLE
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        imageView.visibility = View.INVISIBLE
                        // Switches the entity to the low-resolution source and loads again, once,
                        // after this callback: Glide starts no load from inside one.
                        if (!entity.useLowResThumbnail) {
                            entity.useLowResThumbnail = true
                            imageView.post { loadPublicationShowcaseImage(imageView, entity) }
                        }
                        return false
                    }
                })
                .into(imageView)
    }


    /**
     * Mirrors loadPublicationShowcaseImage step for step, including the hidden-until-ready view
     * and the single retry, but recurses into itself so the retry stays with this method.
     */
    fun loadPublicationPubDetailImage(imageView: ImageView, entity: MiradoEntity) {
        val showcaseForScale = entity.getShowcaseForScale(imageView.context.resources.displayMetrics.density)
        imageView.visibility = View.INVISIBLE

        Glide.with(imageView.context)
                .load(showcaseForScale)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        imageView.visibility = View.VISIBLE
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        imageView.visibility = View.INVISIBLE
                        if (!entity.useLowResThumbnail) {
                            entity.useLowResThumbnail = true
                            imageView.post { loadPublicationPubDetailImage(imageView, entity) }
                        }
                        return false
                    }
                })
                .into(imageView)
    }


    /**
     * Decodes in two passes: first only the bounds, to choose a subsampling factor, then the
     * pixels, and then applies an exact scale through a matrix. Null or non-positive target sizes
     * fall back to the original dimension. Returns null when the file is missing, when the decode
     * yields no bitmap or when an IOException occurs.
     */
    fun getScaledBitmapFromFile(path: String, destinationWidth: Int?, destinationHeight: Int?, scaleToFit: Matrix.ScaleToFit): Bitmap? {
        try {
            val imageFile = File(path)

            if (!imageFile.exists()) {
                return null
            }

            // To Scale
            val ins = FileInputStream(path)
            val onlyBoundsOptions = BitmapFactory.Options()
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565
            onlyBoundsOptions.inJustDecodeBounds = true
            BitmapFactory.decodeStream(ins, null, onlyBoundsOptions)
            ins.close()

            val bitmapOriginalWidth = onlyBoundsOptions.outWidth
            val bitmapOriginalHeight = onlyBoundsOptions.outHeight

            val qualifiedWidth = if (destinationWidth != null && destinationWidth > 0) destinationWidth else bitmapOriginalWidth
            val qualifiedHeight = if (destinationHeight != null && destinationHeight > 0) destinationHeight else bitmapOriginalHeight

            val ins2 = FileInputStream(path)
            val options2 = BitmapFactory.Options()
            // For a 4000x3000 image and a 1000x1000 target, max(4, 3) gives 4 and decoding yields
            // 1000x750; BitmapFactory rounds other factors down to a power of two, so the decoded
            // bitmap can be larger than the target.
            options2.inSampleSize = Math.max(bitmapOriginalWidth / qualifiedWidth, bitmapOriginalHeight / qualifiedHeight)
            val bitmap = BitmapFactory.decodeStream(ins2, null, options2)

            if (bitmap != null) {
                val bitmapSourceRect = RectF(0.0f, 0.0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                val bitmapTargetRect = RectF(0.0f, 0.0f, qualifiedWidth.toFloat(), qualifiedHeight.toFloat())
                val bitmapTransformationMatrix = Matrix()
                // setRectToRect picks the scale from scaleToFit: FILL scales each axis
                // independently, while the other modes keep the aspect ratio by using the smaller
                // of the two axis ratios.
                bitmapTransformationMatrix.setRectToRect(bitmapSourceRect, bitmapTargetRect, scaleToFit)
                val scaledBitmapMatrixValues = FloatArray(9)
                bitmapTransformationMatrix.getValues(scaledBitmapMatrixValues)

                // Only the scale entries of the matrix are read; the translation that CENTER or
                // END would add is dropped, so the output is just the resized bitmap. With the
                // 1000x750 bitmap and CENTER into 1000x1000, both scales are 1, giving 1000x750.
                val scaledBitmapWidth = (bitmap.width * scaledBitmapMatrixValues[Matrix.MSCALE_X]).toInt()
                val scaledBitmapHeight = (bitmap.height * scaledBitmapMatrixValues[Matrix.MSCALE_Y]).toInt()

                return Bitmap.createScaledBitmap(bitmap, scaledBitmapWidth, scaledBitmapHeight, true)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Reads the header only, so no pixel memory is allocated. If the file exists but cannot be
     * decoded, BitmapFactory leaves the outputs at -1 and the returned Point is (-1, -1) rather
     * than null; I/O errors are not caught here and reach the caller.
     */
    fun getSizeOfBitmap(path: String): Point? {
        val imageFile = File(path)

        if (!imageFile.exists()) {
            return null
        }

        // decode only the bounds
        val ins = FileInputStream(path)
        val onlyBoundsOptions = BitmapFactory.Options()
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
        onlyBoundsOptions.inJustDecodeBounds = true
        BitmapFactory.decodeStream(ins, null, onlyBoundsOptions)
        ins.close()

        val bitmapOriginalWidth = onlyBoundsOptions.outWidth
        val bitmapOriginalHeight = onlyBoundsOptions.outHeight

        return Point(bitmapOriginalWidth, bitmapOriginalHeight)
    }

    /**
     * Expects dash-separated hex bytes; "0a-ff" becomes [10, -1] because 255 wraps to -1 in a
     * signed byte. A trailing dash is ignored, an empty string gives an empty array, and any
     * non-hex field throws NumberFormatException.
     */
    fun convertHexStringToBytes(hexString: String): ByteArray {
        val byteStrings = hexString.toLowerCase().split("-").dropLastWhile { it.isEmpty() }
        return byteStrings.map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * Drops the first and last fields, moves the last remaining field to the front and the first
     * to the back, then reverses the list. For "a-b-c-d-e-f": [b,c,d,e], then [e,c,d,b], reversed
     * and joined as "b-d-c-e". Input with fewer than four fields throws IndexOutOfBoundsException.
     */
    fun deScrambleHexString(formattedHexString: String): String {
        val fieldStrings = formattedHexString.split("-").dropLastWhile { it.isEmpty() }.toMutableList()
        fieldStrings.removeAt(0)
        fieldStrings.removeAt(fieldStrings.size - 1)

        val first = fieldStrings.removeAt(0)
        fieldStrings.add(0, fieldStrings.removeAt(fieldStrings.size - 1))
        fieldStrings.add(first)
        fieldStrings.reverse()

        return fieldStrings.joinToString(separator = "-")
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Creates the directory on first use; the result of mkdirs is not checked, so callers receive
     * the File even if creation failed.
     */
    fun getPublicationDirectory(context: Context): File {
        val pubDir = File(context.filesDir, Util.PUBLICATIONS_DIRECTORY)
        if (!pubDir.exists()) {
            pubDir.mkdirs()
        }
        return pubDir
    }

    fun getDownloadsDirectory(context: Context): File {
        val downloadDir = File(context.filesDir, Util.DOWNLOADS_DIRECTORY)
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        return downloadDir
    }

    /**
     * Deletes the publication's GUID folder and everything in it; a missing folder is not an
     * error.
     */
    fun removePubFromDevice(context: Context, miradoEntity: MiradoEntity) {
        val pubDir = File(Util.getPublicationDirectory(context), miradoEntity.guid)

        pubDir.deleteRecursively()
    }

    /**
     * checkCallingOrSelfPermission also counts a permission held by the current IPC caller, not
     * just by this app.
     */
    fun isUsingBillingPermission(context: Context): Boolean {
        if (context.checkCallingOrSelfPermission("com.android.vending.BILLING") == PackageManager.PERMISSION_GRANTED) {
            return true
        }

        return false
    }

    /**
     * Trailing empty segments are discarded, so "a/b/" gives "b"; an empty string or a path made
     * only of slashes leaves no elements, and last() throws NoSuchElementException.
     */
    fun getLastPathElement(path: String): String {
        val pathElements = path.split("/").dropLastWhile { it.isEmpty() }

        return pathElements.last()
    }

    /**
     * Keeps only entities whose type is "Publication" (case-insensitive), changes their flags in
     * place and returns them in input order; entities of other types are left out of the result.
     */
    fun checkDownloadedStatus(ctx: Context, entities: ArrayList<MiradoEntity>): ArrayList<MiradoEntity> {
        val pubRootDir = Util.getPublicationDirectory(ctx)
        val entitiesWithStatus = ArrayList<MiradoEntity>()

        entities
                .filter { it.entityType.equals("Publication", ignoreCase = true) }
                .forEach { entity ->
                    val pubDir = File(pubRootDir, entity.guid)
                    val zipFile = File(pubRootDir, entity.guid)
                    val indexFile = File(pubDir, "index.xml")
                    val pubPropsFile = File(pubDir, "pub.props")

                    // A publication counts as viewable once its index.xml is present; if that file
                    // is absent the entity's flags stay as they were.
                    if (indexFile.exists()) {
                        entity.isReadyToView = true

                        if (zipFile.exists()) {
                            entity.isDownloaded = true
                        } else {
                            entity.isDownloaded = false
                        }

                        // check if new version of publication is available
                        if (pubPropsFile.exists()) {
                            try {
                                val publication_prop = Properties()
                                // use closes the stream even when load throws.
                                FileInputStream(pubPropsFile).use { publication_inputs -> publication_prop.load(publication_inputs) }
                                val downloadedPubId = Integer.parseInt(publication_prop.getProperty("id"))
                                val downloadedPubEditionId = publication_prop.getProperty("edition_id")
                                val downloadedPubGuid = publication_prop.getProperty("guid")

                                // Editions are compared only when the stored id matches the entity
                                // id; isNewEdition is true only when both the edition id and the
                                // GUID differ from the stored values.
                                if (entity.id == downloadedPubId) {
                                    entity.isNewEdition = !entity.editionId.equals(downloadedPubEditionId, ignoreCase = true) && !entity.guid.equals(downloadedPubGuid, ignoreCase = true)
                                }

                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    entitiesWithStatus.add(entity)
                }

        return entitiesWithStatus
    }

    /**
     * The work is posted to the main looper so that callers on a background thread can use it.
     * FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity. The analytics event is
     * logged after the launch request, with the publication name under the issue key.
     */
    fun viewPublication(context: Context, miradoEntity: MiradoEntity) {

        Handler(Looper.getMainLooper()).post {
            val pubDir = File(Util.getPublicationDirectory(context), miradoEntity.guid)

            val intent = Intent(context, PublicationViewerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("pubDir", pubDir.toString())
            intent.putExtra("pubName", miradoEntity.name)
            intent.putExtra("pubGuid", miradoEntity.guid)

            context.startActivity(intent)

            val props = HashMap<String, String>()
            props[AnalyticsManager.IssueKey] = miradoEntity.name
            AnalyticsManager.logEvent(AnalyticsManager.BSIssueSelectedEvent, props)
        }
    }

    /**
     * Deletes a folder inside the app's data directory, the parent of filesDir, on a background
     * thread so the caller is not blocked; with filesDir at ".../files", the target is
     * ".../example.reader/Local Store". Nothing reports completion or failure.
     */
    fun handleOldStorage(context: Context) {
        val thread = Thread(Runnable {
            val packageName = "air.example.reader"
            // Kotlin's replaceFirst with String arguments is literal, not a regex, so the dot
            // matches only a dot.
            val packageNameBeginningWithoutAir = packageName.replaceFirst("air.", "")
            val root_android_dir_str = context.filesDir.parent
            val root_android_dir = "$root_android_dir_str/$packageNameBeginningWithoutAir/Local Store"
            File(root_android_dir).deleteRecursively()
        })
        thread.start()
    }

    /**
     * Picks the unit from the logarithm in that base: for 1536 with si false, exp is 1, the prefix
     * is "Ki" and the result is "1.5 KiB"; with si true the same input gives "1.5 kB". Values
     * below one unit print as plain bytes. The number uses the default locale, so the decimal
     * separator may differ.
     */
    fun humanReadableByteCount(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024
        if (bytes < unit) return "$bytes B"
        val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
        val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
        return String.format("%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
    }

    fun availableMemoryString(): String{
        val rt = Runtime.getRuntime()
        // Available heap is the VM's maximum minus what is currently in use (allocated minus
        // free), reported in SI units.
        val availMem = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())

        return "available memory = " + Util.humanReadableByteCount(availMem, true)
    }
}
