/*
 * Shows one publication page, or a two-page spread, in the page view through the
 * SubsamplingScaleImageView image API, and draws that page's markups over it. The pages come in
 * through the arguments set by newInstance and are read in onCreate. Loading starts from onVisible
 * or from a local broadcast announcing a newly rendered JPEG, and image load errors retry after
 * 500 ms. On each draw the page view calls markupOnDraw, which either creates and positions child
 * displayer views (cached in markupMap) or paints icons and tinted shapes. pageIsCurrent and
 * isTemporarilyShowingMarkups are shared state, and a Timer clears the latter after
 * markupFadeDelay seconds.
 */
package com.example.breton.publicationxmlparser.viewer.pages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.example.breton.publicationxmlparser.Messages
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.config.MarkupImageManager
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.viewer.ViewerPrefs
import com.example.breton.publicationxmlparser.viewer.markup.HtmlBundleView
import com.example.breton.publicationxmlparser.viewer.markup.ManualSlideshow
import com.example.breton.publicationxmlparser.viewer.markup.MarkupAudioView
import com.example.breton.publicationxmlparser.viewer.markup.MarkupDisplayer
import com.example.breton.publicationxmlparser.viewer.markup.MarkupImageView
import com.example.breton.publicationxmlparser.viewer.markup.MarkupVideoView
import com.example.breton.publicationxmlparser.viewer.markup.SlideshowViewFlipper
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage

import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlin.math.roundToInt

/** Support Fragment 28 lacks requireView(): the view, which must exist. */
private fun Fragment.requireView(): View = view!!

/**
 * The fragment is both the image event listener and the OVPageViewListener of its page view; both
 * are attached in onResume and detached in onPause, so no callbacks reach it while paused.
 */
class PageFragment : Fragment(), SubsamplingScaleImageView.OnImageEventListener, OVPageViewListener {
    /**
     * Set in onAttach from the host context, which must implement PageFragmentListener or
     * attaching fails.
     */
    private lateinit var listener: PageFragmentListener

    private lateinit var rootView: FrameLayout

    /**
     * One displayer per rich markup, created lazily on the first draw of that markup and reused on
     * later draws; lookups depend on OVMarkup's equals and hashCode, and entries are never removed
     * here.
     */
    private val markupMap: MutableMap<OVMarkup, MarkupDisplayer> = mutableMapOf()

    /**
     * Set true by onVisible, even before the view exists, and false by onDeck and dispose;
     * onViewCreated, onResume and markupOnDraw read it.
     */
    private var pageIsCurrent: Boolean = false;
    /**
     * Size 1 means a single page and size 2 a spread; for any other size loadPageImage sets no
     * image.
     */
    private var ovPages: Array<OVPage?> = arrayOf()

 /**
  * Holds the page numbers joined with leading spaces, so pages 3 and 4 give " 3 4"; it is only
  * used in the onVisible log line.
  */
 private var fragId = ""
 /**
  * Both receivers are registered in onResume and unregistered in onPause.
  */
 private val singlePageRenderedReceiver = SinglePageRenderedReceiver()
 private val spreadRenderedReceiver = SpreadRenderedReceiver()

 override fun onAttach(context: Context?) {
  super.onAttach(context)
  // A host that is not a PageFragmentListener gets a ClassCastException naming the context.
  listener = try {
   context as PageFragmentListener
  } catch (e: ClassCastException) {
   throw ClassCastException("$context must implement PageFragmentListener")
  }
 }

 override fun onCreate(savedInstanceState: Bundle?) {
  super.onCreate(savedInstanceState)
  arguments?.apply {
   // Expects the array stored by newInstance under ARG_OV_PAGES.
   ovPages = getParcelableArray(ARG_OV_PAGES) as Array<OVPage?>
      var s = ""
      for (page in ovPages) {
          s +=" ${page?.pageInSection}"
         }
      fragId = s
  }
 }

 override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
  // The layout root must be a FrameLayout, because markup displayers are added to it as children
  // and then positioned with x and y.
  rootView = inflater!!.inflate(R.layout.fragment_single_page, container, false) as FrameLayout
  return rootView
 }

 override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
  super.onViewCreated(view, savedInstanceState)

  requireView().findViewById<OVPageView>(R.id.pageImageView)?.let {
   it.ovPages = ovPages
  }

        requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{
            it.setParallelLoadingEnabled(true)
        }

  val orientation = resources.configuration.orientation
  val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

  // The custom minimum scale is used only for a single page in landscape with fit-width on;
  // onImageLoaded then computes the actual minScale.
  if (ovPages.size == 1 && ViewerPrefs.isFitWidthEnabled && isLandscape) {
        requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{
            it.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
        }
  }
  else {
   requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{
    it.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
   }
  }

  // The spinner stays visible until onImageLoaded hides it.
  requireView().findViewById<ProgressBar>(R.id.spinner)?.let{
   it.visibility = View.VISIBLE
  }
  // A page made visible before its view existed is shown now.
  if (pageIsCurrent) onVisible()
 }

 override fun onResume() {
  super.onResume()

  requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{
   it.setOnImageEventListener(this)
  }

  requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{
   it.setOVPageViewListener(this)
  }

  // Single pages listen on the Messages action, while spreads use the literal action string
  // "SPREAD_RENDERED".
  LocalBroadcastManager.getInstance(requireContext())
   .registerReceiver(singlePageRenderedReceiver, IntentFilter(Messages.SINGLE_PAGE_RENDERED))

  LocalBroadcastManager.getInstance(requireContext())
   .registerReceiver(spreadRenderedReceiver, IntentFilter("SPREAD_RENDERED"))

  // Brings every existing displayer back in line with pageIsCurrent after a pause.
  for (entry in markupMap.entries) {
   entry.value.isCurrent(pageIsCurrent)
  }
 }

 override fun onPause() {
  super.onPause()

  requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{
   it.setOnImageEventListener(null)
  }

  requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{
   it.setOVPageViewListener(null)
  }

  LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(singlePageRenderedReceiver)
  LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(spreadRenderedReceiver)
 }


 // BroadcastReceivers

 inner class SinglePageRenderedReceiver : BroadcastReceiver() {
  /**
   * Reloads only when the "jpegFile" extra equals this page's hi-res file path, and posts the load
   * to the main looper because it touches views.
   */
  override fun onReceive(context: Context?, intent: Intent?) {
   if (ovPages.size == 1) {
    val page = ovPages[0] ?: return
    val jpegPath = intent?.getStringExtra("jpegFile")
    if (page.hiresJpegFile.absolutePath == jpegPath) {
     Handler(Looper.getMainLooper()).post { loadPageImage() }
    }
   }
  }
 }

 inner class SpreadRenderedReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
   if (ovPages.size == 2) {
    val page = ovPages[0]
    val page2 = ovPages[1]

    val jpegPath = intent?.getStringExtra("spreadJpegFile")
    // A spread reloads when the "spreadJpegFile" extra matches the spread file of either of its
    // two pages.
    if (page?.spreadJpegFile?.absolutePath != jpegPath
     && page2?.spreadJpegFile?.absolutePath != jpegPath
    ) {
     return
    }
    Handler(Looper.getMainLooper()).post { loadPageImage() }
   }
  }
 }


 // User API

 fun loadPageImage() {
  // When the image is already loaded, only the markup fade timer restarts; a missing view gives
  // null, so loading goes on.
  if (requireView().findViewById<OVPageView?>(R.id.pageImageView)?.isImageLoaded == true) {
   startHideMarkupsTimer()
   return
  }

  if (ovPages.size == 1) {
   // A null page, or a file whose size cannot be read, returns from the whole method, so the fade
   // timer does not start either.
   val page = ovPages[0] ?: return

   // The hi-res JPEG is the full image and the thumbnail is its preview; the full image's
   // dimensions are given because the library needs them when a preview is supplied.
   val bitmap = ImageSource.uri(page.hiresJpegFile.path)
   val size = Util.getSizeOfBitmap(page.hiresJpegFile.path) ?: return
   bitmap.dimensions(size.x, size.y)

   val preview = ImageSource.uri(page.thumbnailFile.path)

   if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    val minWidth = requireContext().resources.displayMetrics.widthPixels
    // The initial scale fits the screen width; with a 1920 px wide screen and a 1200 px wide JPEG
    // the scale is 1.6, with center point (0, 0) and rotation 0.
    val scale = minWidth.toFloat()/size.x.toFloat()
    val defaultState = ImageViewState(scale, PointF(0f, 0f), 0)

    requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{
     it.setImage(bitmap, preview, defaultState)
    }
   }
   else {
    requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{
     it.setImage(bitmap, preview)
    }
   }
  }

  if (ovPages.size == 2) {
   val page1 = ovPages[0]
   val page2 = ovPages[1]

   // When no spread file path is returned, no image is set here; the spread receiver calls this
   // method again once a matching file is announced.
   PublicationDownloadManager.tryGetSpreadImageFilePath(page1, page2)?.let { imageFilePath ->
    val bitmap = ImageSource.uri(imageFilePath)
    // This return leaves loadPageImage itself, not only the lambda, so the fade timer is skipped
    // as well.
    val size = Util.getSizeOfBitmap(imageFilePath) ?: return

    bitmap.dimensions(size.x, size.y)

    requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{
     it.setImage(bitmap, ImageSource.uri(
      PublicationDownloadManager.tryGetSpreadPreviewFilePath(page1, page2)))
    }
   }
  }

  // Each load shows the markups for a while before the timer fades them out.
  startHideMarkupsTimer()
 }

 fun onVisible() {
  // Marks the page current, loads its image, activates the displayers and reports every non-null
  // page to the listener as viewed.
  Dlog.d(TAG, " onVisible() = " + fragId + " : markupCount = " + markupMap.size)
  // A page whose view is not created yet is shown by onViewCreated.
  if (view == null) {
   pageIsCurrent = true
   return
  }
  loadPageImage()
  pageIsCurrent = true
        for (markupDisplayer in markupMap.entries) {
            markupDisplayer.value.isCurrent(true)
        }
  val allPages = ovPages.filterNotNull()
  for (ovPage in allPages) {
   listener.onPageViewed(ovPage)
  }
 }

 fun onDeck() {
  // Only deactivates the displayers; the image stays loaded.
  pageIsCurrent = false
  for (markupDisplayer in markupMap.entries) {
   markupDisplayer.value.isNotCurrent()
  }
 }

 fun dispose() {
  pageIsCurrent = false
  // Disposes every displayer but leaves it in markupMap and in rootView.
  for (markupDisplayer in markupMap.entries) {
   markupDisplayer.value.dispose()
  }
 }

 // ImageEventListener
 override fun onReady() {
  // this event can be useful for tracking the number of pages for which the image has been
  // loaded.  The onImageLoaded() should be used to deal with the UI after the image has completed loading.
 }

 override fun onImageLoaded() {
  // Hides the spinner, applies fit-width for single pages and caps zoom at 3x.
  requireView().findViewById<OVPageView>(R.id.pageImageView)?.let{ view->
   requireView().findViewById<ProgressBar>(R.id.spinner)?.let{
    it.visibility = View.GONE
   }
   if (ovPages.size == 1 && ViewerPrefs.isFitWidthEnabled) {
    val viewWidth = view.width.toFloat()
    val viewHeight = view.height.toFloat()
    // The larger ratio makes the page cover the view in both directions; a 1000x600 view and a
    // 1200x1600 source give max(0.833, 0.375) = 0.833, so the width fills the view and the view
    // centers on the middle of the top edge.
    view.minScale = max(viewWidth/view.sWidth, viewHeight/view.sHeight)
    view.setScaleAndCenter(view.minScale, PointF(view.sWidth/2.0f, 0.0f))
   }

   view.setMaxScale(3f)
  }
 }

 override fun onPreviewLoadError(e: Exception) {
  Dlog.d(TAG, "onPreviewLoadError() : " + e.message)
 }

 override fun onImageLoadError(e: Exception) {
  Dlog.d(TAG, "onImageLoadError() : " + e.message)
  // Retries the whole load after 500 ms on the calling thread's looper, which must exist, and
  // keeps retrying for as long as errors keep coming.
  Handler(Looper.myLooper()!!).postDelayed({ loadPageImage() }, 500)
 }

 override fun onTileLoadError(e: Exception) {
  Dlog.d(TAG, "onTileLoadError() : " + e.message)
  // Tile errors retry in the same way as image errors.
  Handler(Looper.myLooper()!!).postDelayed({ loadPageImage() }, 500)
 }

 override fun onPreviewReleased() {
  Dlog.d(TAG, "onPreviewReleased()")
 }

 // OVPageViewListener

 override fun onClick() {
  // Taps on the page are passed to the host.
  listener.onPageClicked()
 }

 override fun markupHit(ovPage: OVPage, ovMarkup: OVMarkup) {
  // A hit markup is passed to the host together with its page, in the order the listener takes
  // them.
  listener.onMarkupClicked(ovMarkup, ovPage)
 }

    override fun markupOnDraw(
        canvas: Canvas,
        ovPage: OVPage?,
        offsetX: Float,
        offsetY: Float,
        imageWidth: Float,
        imageScale: Float
    ) {
        // Nothing is drawn without a page.
        ovPage ?: return

        val pathToPubFolder = ovPage.pathToPubFolder

        // Calculate our size scale based on the intrinsic size of the image and the scaled size of the page
        val widthScale = imageWidth/(ovPage.sourcePage?.jpg?.width?.toFloat() ?: 0f)

        // widthScale converts the JPEG's own pixel coordinates to the view's unscaled width, and
        // imageScale then applies the current zoom.
        val markups = ovPage.markups
        for (markup in markups) {
            // For example, imageWidth 600 over a 1200 px JPEG gives widthScale 0.5, so with
            // imageScale 2 a markup at x 100 lands at 100 + offsetX.
            val offsetMarkupX = markup.x*widthScale*imageScale + offsetX
            val offsetMarkupY = markup.y*widthScale*imageScale + offsetY
            val offsetMarkupX2 = offsetMarkupX + markup.width*widthScale*imageScale
            val offsetMarkupY2 = offsetMarkupY + markup.height*widthScale*imageScale
            val offsetMarkupRect = RectF(offsetMarkupX, offsetMarkupY, offsetMarkupX2, offsetMarkupY2)
            // Markups without an asset are neither drawn nor given a displayer.
            val asset = markup.asset ?: continue

            // Rich displayers are used for non-simple assets that are not HTML bundles, and for
            // HTML bundles shown as "OVERLAY"; simple assets and other HTML bundles are painted
            // below.
            if (!asset.isSimple && (!asset.isHtmlBundle || markup.displayAs == "OVERLAY")) {

                // create the displayer the first time this markup is drawn
                if (!markupMap.containsKey(markup)) {
                    if (asset.isSlideshow) {
                        // The effect name is compared without regard to case, and anything other
                        // than "manual" gets the flipper.
                        if (asset.slideShowEffect.equals("manual", ignoreCase = true)) {

                            val im = ManualSlideshow(requireContext())
                            im.createSlideshow(markup, pathToPubFolder)
                            rootView.addView(im)
                            markupMap[markup] = im
                        }
                        else {
                            val slideshowViewFlipper = SlideshowViewFlipper(requireContext())
                            slideshowViewFlipper.createSlideshow(markup, pathToPubFolder)
                            rootView.addView(slideshowViewFlipper)

                            markupMap[markup] = slideshowViewFlipper
                        }
                    }
                    else if (asset.isImage) {
                        val im = MarkupImageView(requireContext())
                        im.createImage(markup, ovPage.pathToPubFolder)
                        im.isNotCurrent()
                        rootView.addView(im)

                        markupMap[markup] = im
                    }
                    else if (asset.isVideo) {
                        if (asset.onDemand) {
                        }
                        val im = MarkupVideoView(requireContext())
                        im.createVideo(markup, ovPage)
                        im.isNotCurrent()
                        rootView.addView(im)

                        markupMap[markup] = im
                    }
                    else if (asset.isAudio) {
                        val im = MarkupAudioView(requireContext())
                        im.create(markup, ovPage.pathToPubFolder)
                        im.isNotCurrent()
                        rootView.addView(im)

                        markupMap[markup] = im
                    }
                    else if (asset.isHtmlBundle) {
                        // Only overlay HTML bundles reach this branch, because the condition above
                        // sends the others to the painted path.
                        val im = HtmlBundleView(requireContext())
                        im.create(markup, ovPage.pathToPubFolder)
                        im.isNotCurrent()
                        rootView.addView(im)

                        markupMap[markup] = im
                    }


                    // A displayer created while the page is current is activated right away. An
                    // asset of none of the listed kinds adds no entry, so creation is tried again
                    // on the next draw.
                    if (pageIsCurrent) {
                        val markupDisplayer = markupMap[markup]
                        markupDisplayer?.isCurrent(true)
                    }
                }

                // keep the displayer positioned over its markup area
                val markupDisplayer = markupMap[markup]
                (markupDisplayer as? FrameLayout)?.let{ layout ->
                    layout.x = offsetMarkupRect.left
                    layout.y = offsetMarkupRect.top
                    // The layout params exist because addView gave the displayer defaults;
                    // repositioning on every draw keeps it over the markup as the page pans and
                    // zooms, and sizes are truncated to whole pixels.
                    val lp = layout.layoutParams
                    lp.width = offsetMarkupRect.width().toInt()
                    lp.height = offsetMarkupRect.height().toInt()
                    layout.layoutParams = lp
                }
            }
            else {
                // simple markup path

                val markupImageFile = MarkupImageManager.getImageForType(asset.type)
                // An icon is drawn only while markups are on or temporarily shown; otherwise the
                // code falls to the colour branch, which then zeroes the colour and draws nothing.
                if (markupImageFile != null && (ViewerPrefs.isMarkupVisible || isTemporarilyShowingMarkups)) {
                    val opt = BitmapFactory.Options()
                    opt.inPreferredConfig = Bitmap.Config.ARGB_8888
                    val myBitmap = BitmapFactory.decodeFile(markupImageFile.toString(), opt)
                    if (myBitmap != null) {
                        val m = Matrix()
                        // center the hit zone: note canvas applies scale before translate:
                        m.preTranslate(
                            offsetMarkupX + offsetMarkupRect.width()/2 - myBitmap.width*resources.displayMetrics.density*imageScale/2,
                            offsetMarkupY + offsetMarkupRect.height()/2 - myBitmap.height*resources.displayMetrics.density*imageScale/2)
                        // The icon is scaled by density times zoom and centred on the markup; a 24
                        // px icon at density 2 and zoom 1 is drawn 48 px wide, starting 24 px left
                        // of the centre.
                        m.preScale(resources.displayMetrics.density*imageScale, resources.displayMetrics.density*imageScale)

                        val paint = Paint()
                        if (asset.isSlideshow) {
                            // Slideshow icons are drawn at half opacity.
                            paint.alpha = 127
                        }
                        canvas.drawBitmap(myBitmap, m, paint)
                    }
                }
                else {
                    var colorToUse = 0
                    // The type is lowercased with the default locale before it is matched against
                    // the OVAsset constants.
                    val type = asset.type.lowercase(locale = Locale.getDefault())
                    colorToUse = when (type) {
                        OVAsset.TYPE_URL -> AppPropertiesManager.linkColor
                        OVAsset.TYPE_EMAIL -> AppPropertiesManager.emailColor
                        OVAsset.TYPE_GOTO -> AppPropertiesManager.gotoColor
                        OVAsset.TYPE_SLIDESHOW -> AppPropertiesManager.slideshowColor
                        OVAsset.TYPE_HTML -> AppPropertiesManager.htmlColor
                        else -> 0
                    }

                    // only display markups if they are switched on or temporarily shown
                    if (!ViewerPrefs.isMarkupVisible && !isTemporarilyShowingMarkups) {
                        colorToUse = 0
                    }

                    // Halves the configured alpha, so 255 becomes 128 after rounding; unknown
                    // types and hidden markups have alpha 0 and draw nothing.
                    val alpha = (Color.alpha(colorToUse)*0.5f).roundToInt()
                    if (alpha != 0) {
                        colorToUse = Color.argb(
                            alpha,
                            Color.red(colorToUse),
                            Color.green(colorToUse),
                            Color.blue(colorToUse))
                        val paint = Paint()
                        paint.isAntiAlias = true
                        paint.color = colorToUse
                        paint.alpha = alpha

                        val polygonPoints = markup.polygonPointList
                        val path = Path()

                        // Polygon points get the same scaling and offset as the rectangle, and the
                        // default fill style closes the shape when it is drawn.
                        if (polygonPoints.isNotEmpty()) {
                            val sz = polygonPoints.size
                            for (i in 0 until sz) {
                                val point = polygonPoints[i]
                                val x = point.x*widthScale*imageScale + offsetX
                                val y = point.y*widthScale*imageScale + offsetY
                                if (i == 0) {
                                    path.moveTo(x, y)
                                }
                                else {
                                    path.lineTo(x, y)
                                }
                            }
                            canvas.drawPath(path, paint)
                        }
                        else {
                            // Without polygon points the markup's bounding rectangle is filled.
                            canvas.drawRect(offsetMarkupRect, paint)
                        }
                    }
                }
            }
        }
    }

 override fun onFling() {
  // a fling is handled like a page click
  listener.onPageClicked()
 }


 // Markup alpha support

 private var hideMarkupsTimer: Timer? = null
 /**
  * True while the markups are shown briefly after a load; the timer thread writes it as well as
  * the main thread.
  */
 private var isTemporarilyShowingMarkups = false

 private fun startHideMarkupsTimer() {
  // The delay is in seconds; zero or less turns the temporary display off entirely.
  if (AppPropertiesManager.markupFadeDelay <= 0) return

  // Cancels any pending timer so that only the latest schedule hides the markups.
  if (hideMarkupsTimer != null) {
   stopHideMarkupsTimer()
  }

  isTemporarilyShowingMarkups = true
  redrawMarkups()

  hideMarkupsTimer = Timer()
  // The task runs on the Timer's own thread, so it redraws through redrawMarkups, which posts to
  // the main thread.
  hideMarkupsTimer?.schedule(object : TimerTask() {
   override fun run() {
    isTemporarilyShowingMarkups = false
    redrawMarkups()
    // The task cancels and clears its own Timer after it has run.
    stopHideMarkupsTimer()
   }
  }, AppPropertiesManager.markupFadeDelay.toLong()*1000)
 }

 private fun stopHideMarkupsTimer() {
  hideMarkupsTimer?.cancel()
  hideMarkupsTimer = null
 }

 fun redrawMarkups() {
  // Posted because this runs from the Timer thread as well as the main thread; by then the page's
  // view may be gone.
  Handler(Looper.getMainLooper()).post {
   // Invalidating the page view makes it call markupOnDraw again with the updated visibility.
   view?.findViewById<OVPageView?>(R.id.pageImageView)?.invalidate()
  }
 }

 companion object {
  private const val TAG = "[PageFragment]"
  private const val ARG_OV_PAGES = "ARG_OV_PAGES"

  /**
   * Stores the pages as a parcelable array in the arguments, which onCreate reads back.
   */
  fun newInstance(ovPages: Array<OVPage?>): PageFragment {
   return PageFragment().apply {
    arguments = Bundle().apply {
     putParcelableArray(ARG_OV_PAGES, ovPages)
    }
   }
  }
 }
}
