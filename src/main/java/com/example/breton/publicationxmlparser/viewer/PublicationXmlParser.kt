/*
 * Builds an in-memory publication model from an XML file with a recursive-descent pull parser.
 * parse walks the top level and passes each publication, asset, sourcepage and Section element to
 * a handler, which reads attributes on the start tag, consumes events up to its own closing tag
 * and returns a model object. Child handlers are called from their parents in the same way, so
 * each handler leaves the parser on its closing END_TAG and the caller's next() resumes just after
 * it. The handlers share the text field, which holds the latest trimmed text node and is read when
 * an element closes. Page and markup handlers look up sourcePageMap and assetMap as they go. Slide
 * show items are gathered across all assets and linked to their assets only after the whole
 * document has been read.
 */
package com.example.breton.publicationxmlparser.viewer

import android.graphics.Color
import android.graphics.Point

import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import com.example.breton.publicationxmlparser.viewer.models.markup.OVSlideShowItem
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPageSpread
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPublication
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSection
import com.example.breton.publicationxmlparser.viewer.models.publication.OVSourcePage
import com.example.breton.publicationxmlparser.viewer.models.tableOfContents.TableOfContents
import com.example.breton.publicationxmlparser.viewer.models.tableOfContents.TableOfContentsEntry

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Parsing state lives in instance fields, so two parse calls running at once on one instance would
 * mix their state. publication and assetMap are not reset at the start of parse, so a second call
 * on the same instance builds on the earlier result.
 */
class PublicationXmlParser {

    /**
     * Trimmed content of the most recent TEXT event. END_TAG branches read it as the closing
     * element's value, so a value is whatever text was seen last before that closing tag.
     */
    private var text: String = ""
    private var publication: OVPublication = OVPublication()
    /**
     * Set by parse before any handler runs, and used by handleSourcePage to build thumbnail paths.
     */
    private var pathToPublicationFolder: String? = null
    /**
     * Assets keyed by their id attribute, filled as asset elements are met. A markup's Assetref
     * resolves only if its asset appears earlier in the document. A duplicate id replaces the
     * earlier entry.
     */
    private var assetMap = mutableMapOf<String, OVAsset>()
    /**
     * Source pages keyed by id. A page's SourcePageRef finds an entry only if the sourcepage
     * element came before that page.
     */
    private var sourcePageMap = mutableMapOf<String, OVSourcePage>()
    /**
     * Every kept slide show item from every asset, in document order. parse links each item to its
     * asset once all assets are known, so an item may refer to an asset defined later.
     */
    private var ovSlideShowItems = mutableListOf<OVSlideShowItem>()

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(file: File, pathToPubFolder: String): OVPublication {
        val factory: XmlPullParserFactory
        val parser: XmlPullParser

        factory = XmlPullParserFactory.newInstance()
        // With namespace processing on, parser.name gives the local name without any prefix, so
        // the tag comparisons below ignore prefixes.
        factory.isNamespaceAware = true
        parser = factory.newPullParser()

        // A null encoding lets the pull parser detect the encoding from the XML declaration or
        // byte order mark.
        parser.setInput(ByteArrayInputStream(file.readBytes()), null)

        pathToPublicationFolder = pathToPubFolder
        var sections = mutableListOf<OVSection>()
        // Source page and slide show state is cleared for each parse, unlike assetMap and
        // publication.
        sourcePageMap = hashMapOf()
        var eventType = parser.eventType
        ovSlideShowItems = mutableListOf()
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // parser.name is null for TEXT and document events. Kotlin's nullable String.equals
            // returns false for a null receiver, so these checks simply don't match.
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (tagName.equals("publication", true)) {
                        // Missing string attributes become empty strings.
                        publication.name = parser.getAttributeValue(null, "name") ?: ""
                        publication.pubDate = parser.getAttributeValue(null, "pubDate") ?: ""
                        publication.publisher = parser.getAttributeValue(null, "publisher") ?: ""
                        publication.miradoVersion = parser.getAttributeValue(null, "MiradoVersion")
                                ?: ""
                        // java.lang.Boolean.valueOf is true only for "true" in any letter case. A
                        // missing attribute (null) gives false.
                        publication.allowUserToSave =
                                java.lang.Boolean.valueOf(parser.getAttributeValue(null, "allowUserToSave"))
                        publication.saveType = parser.getAttributeValue(null, "saveType") ?: ""
                        publication.leftToRightReading =
                                java.lang.Boolean.valueOf(parser.getAttributeValue(null, "LeftToRightReading"))
                        publication.magnifierEnabled =
                                java.lang.Boolean.valueOf(parser.getAttributeValue(null, "MagnifierEnabled"))
                        publication.numericPageNames =
                                java.lang.Boolean.valueOf(parser.getAttributeValue(null, "NumericPageNames"))
                        publication.enableEmailSharing =
                                java.lang.Boolean.valueOf(parser.getAttributeValue(null, "enableEmailSharing"))
                        publication.iocp = parser.getAttributeValue(null, "IOCP") ?: ""
                        publication.pathToPubFolder = pathToPubFolder
                    }
                    // handleAsset consumes the whole asset element, slide show items included, so
                    // its inner tags never reach this loop.
                    if (tagName.equals("asset", true)) {
                        val ovAsset = handleAsset(parser)
                        assetMap[ovAsset.id] = ovAsset

                    }
                    if (tagName.equals("sourcepage", true)) {
                        val ovSourcePage = handleSourcePage(parser)
                        sourcePageMap[ovSourcePage.id] = ovSourcePage
                    }
                    // Pages inside the section are parsed right away and resolve source pages and
                    // assets at that moment, so those elements, and the publication element whose
                    // settings the section copies, must come first.
                    if (tagName.equals("Section", true)) {

                        sections.add(handleSection(parser))
                    }
                }
                // Top-level text is stored as well, though no END_TAG branch in this loop reads
                // it.
                XmlPullParser.TEXT -> text = parser.text.trim { it <= ' ' }
            }
            eventType = parser.next()
        }
        publication.sections = sections
        // Links happen here rather than in handleSlideShowItem because an item may name an asset
        // defined later. An unknown assetRef leaves ovAsset null.
        for (ovSlideShowItem in ovSlideShowItems) {
            ovSlideShowItem.ovAsset = assetMap[ovSlideShowItem.assetRef]
        }
        publication.assetMap = assetMap
        return publication
    }


    /**
     * Called with the parser on a Section START_TAG. Collects its Page elements and optional table
     * of contents until the matching END_TAG, then groups the pages into two-page spreads.
     */
    private fun handleSection(parser: XmlPullParser): OVSection {
        var eventType = parser.eventType
        var pageSpreads = mutableListOf<OVPageSpread>()
        var section = OVSection()
        // id and FirstPageSide stay null when the attribute is absent.
        section.id = parser.getAttributeValue(null, "id")
        section.firstPageSide = parser.getAttributeValue(null, "FirstPageSide")
        section.showLastPageInFirstSpread =
                java.lang.Boolean.valueOf(parser.getAttributeValue(null, "showLastPageInFirstSpread"))
        // positionOfFirstPage is required and must be an integer: a missing attribute or a
        // non-numeric value throws.
        section.positionOfFirstPage =
                parser.getAttributeValue(null, "positionOfFirstPage").toInt()
        // Copied from the publication, so the publication element must already have been parsed
        // for these values to apply.
        section.leftToRightReading = publication.leftToRightReading
        section.iocp = publication.iocp
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (tagName.equals("Page", true)) {
                        section.pages.add(handlePage(parser))
                    }
                    if (tagName.equals("TableOfContents", true)) {
                        section.tableOfContents = handleTableOfContents(parser)
                    }
                }
                XmlPullParser.END_TAG -> {
                    // Only name elements directly in the section reach here, because the content
                    // of Page and TableOfContents is consumed by their own handlers.
                    if (tagName.equals("name", true)) {
                        section.name = text
                    }
                    if (tagName.equals("Section", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        // index is the position of the first page not yet placed in a spread. At least one page is
        // expected, since pages[0] is read without a check.
        var index = 1
        var ovPageSpread = OVPageSpread()
        // Right-side start: page 0 stands alone on the right. With 5 pages and
        // showLastPageInFirstSpread false, the spreads are (null,p0),(p1,p2),(p3,p4). With it
        // true, the first spread becomes (p4,p0) and p4 also stays in the final spread.
        if (section.firstPageSide.equals("right", true)) {
            ovPageSpread.left = null
            ovPageSpread.right = section.pages[0]
            if (section.showLastPageInFirstSpread!!) {
                ovPageSpread.left = section.pages[section.pages.size - 1]
            }
        } else {
            // Any other FirstPageSide, including null, starts with pages 0 and 1 side by side: 5
            // pages give (p0,p1),(p2,p3),(p4,null), and a single page gives (p0,null).
            index = 2
            ovPageSpread.left = section.pages[0]
            if (section.pages.size > 1) {
                ovPageSpread.right = section.pages[1]
            } else {
                ovPageSpread.right = null
            }
        }
        pageSpreads.add(ovPageSpread)
        // Pairs the remaining pages two at a time. An odd page left over goes on the left with
        // right null.
        while (index < section.pages.size) {
            var left = section.pages[index]
            var right: OVPage? = null
            if (section.pages.size > index + 1) {
                right = section.pages[index + 1]
            }
            ovPageSpread = OVPageSpread()
            ovPageSpread.left = left
            ovPageSpread.right = right
            pageSpreads.add(ovPageSpread)
            index += 2
        }
        section.pageSpreads = pageSpreads
        return section
    }

    /**
     * Reads the tint flag and the four colour components of a TableOfContents element, and passes
     * Entries to handleTableOfContentsEntries. Components default to 0, so if none are given
     * tintColor is 0, fully transparent.
     */
    private fun handleTableOfContents(parser: XmlPullParser): TableOfContents {
        var eventType = parser.eventType
        var tableOfContents = TableOfContents()
        var red: Int = 0
        var green: Int = 0
        var blue: Int = 0
        var alpha: Int = 0
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (tagName.equals("Entries", true)) {
                        tableOfContents.entryList = handleTableOfContentsEntries(parser)
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (tagName.equals("IsUsingTintColor", true)) {
                        // Kotlin toBoolean is true only for "true" in any letter case; anything
                        // else gives false.
                        tableOfContents.usingTintColor = text.toBoolean()
                    }
                    if (tagName.equals("alpha", true)) {
                        // Colour components must be integers, or toInt throws. Color.argb expects
                        // each one in 0..255.
                        alpha = text.toInt()
                    }
                    if (tagName.equals("red", true)) {
                        red = text.toInt()
                    }
                    if (tagName.equals("green", true)) {
                        green = text.toInt()
                    }
                    if (tagName.equals("blue", true)) {
                        blue = text.toInt()
                    }
                    if (tagName.equals("TableOfContents", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        // Packs the components as 0xAARRGGBB: alpha 255, red 0, green 128 and blue 255 give
        // 0xFF0080FF.
        tableOfContents.tintColor = Color.argb(alpha, red, green, blue)
        return tableOfContents
    }


    /**
     * Collects each Entry until Entries closes. The list is empty if there are none.
     */
    private fun handleTableOfContentsEntries(parser: XmlPullParser): MutableList<TableOfContentsEntry> {
        var eventType = parser.eventType
        var tableOfContentsEntries = mutableListOf<TableOfContentsEntry>()
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (tagName.equals("Entry", true)) {
                        tableOfContentsEntries.add(handleTableOfContentsEntry(parser))
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (tagName.equals("Entries", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        return tableOfContentsEntries
    }

    /**
     * Sets fields as child elements close; a missing child keeps the TableOfContentsEntry default.
     * PageInSection must be an integer.
     */
    private fun handleTableOfContentsEntry(parser: XmlPullParser): TableOfContentsEntry {
        var eventType = parser.eventType
        var tableOfContentsEntry = TableOfContentsEntry()
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.END_TAG -> {
                    if (tagName.equals("PageInSection", true)) {
                        tableOfContentsEntry.pageInSection = text.toInt()
                    }
                    if (tagName.equals("IsShowingThumbnail", true)) {
                        tableOfContentsEntry.isShowingThumbnail = text.toBoolean()
                    }
                    if (tagName.equals("IsShowingTitle", true)) {
                        tableOfContentsEntry.isShowingTitle = text.toBoolean()
                    }
                    if (tagName.equals("Title", true)) {
                        tableOfContentsEntry.title = text
                    }
                    if (tagName.equals("Description", true)) {
                        tableOfContentsEntry.description = text
                    }
                    if (tagName.equals("Entry", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        return tableOfContentsEntry
    }

    /**
     * Reads page attributes, collects markups and resolves SourcePageRef through sourcePageMap.
     * PageInPub and PageInSection are required integer attributes.
     */
    private fun handlePage(parser: XmlPullParser): OVPage {
        var eventType = parser.eventType
        var markups = mutableListOf<OVMarkup>()
        val page = OVPage()
        page.id = parser.getAttributeValue(null, "id") ?: ""
        page.pageInPub = parser.getAttributeValue(null, "PageInPub").toInt()
        page.pageInSection = parser.getAttributeValue(null, "PageInSection").toInt()
        page.displayName = parser.getAttributeValue(null, "displayName") ?: ""
        // Taken from the publication object, which receives it only when the publication element
        // is read.
        page.pathToPubFolder = publication.pathToPubFolder
        page.componentPath = parser.getAttributeValue(null, "ComponentPath") ?: ""
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (tagName.equals("markup", true)) {
                        markups.add(handleMarkup(parser))
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (tagName.equals("SourcePageRef", true)) {
                        // An id not yet in the map sets sourcePage to null.
                        page.sourcePage = sourcePageMap[text]
                    }
                    // Matched regardless of case, so the Page element ends here.
                    if (tagName.equals("page", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        page.markups = markups
        return page
    }

    /**
     * Fills a markup from its child elements as they close. Numeric children must be integers, or
     * toInt throws. PolygonPointList is passed to its own handler so that its x and y children
     * don't overwrite the markup's x and y.
     */
    private fun handleMarkup(parser: XmlPullParser): OVMarkup {
        var eventType = parser.eventType
        val markup = OVMarkup()
        // id stays null when the attribute is absent.
        markup.id = parser.getAttributeValue(null, "id")
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (tagName.equals("PolygonPointList", true)) {
                        markup.polygonPointList = handlePolygonPointList(parser)
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (tagName.equals("displayas", true)) {
                        markup.displayAs = text
                    }
                    if (tagName.equals("Assetref", true)) {
                        // Looked up at this point, so the asset must be defined earlier in the
                        // document; otherwise asset is null.
                        markup.asset = assetMap[text]
                    }
                    if (tagName.equals("height", true)) {
                        markup.height = text.toInt()
                    }
                    if (tagName.equals("width", true)) {
                        markup.width = text.toInt()
                    }
                    if (tagName.equals("x", true)) {
                        markup.x = text.toInt()
                    }
                    if (tagName.equals("y", true)) {
                        markup.y = text.toInt()
                    }
                    if (tagName.equals("AutoPlay", true)) {
                        markup.autoplay = text.toBoolean()
                    }
                    if (tagName.equals("AutoPlayOnce", true)) {
                        markup.autoplayOnce = text.toBoolean()
                    }
                    if (tagName.equals("Fullscreen", true)) {
                        markup.fullscreen = text.toBoolean()
                    }
                    if (tagName.equals("Looping", true)) {
                        markup.looping = text.toBoolean()
                    }
                    if (tagName.equals("Hidden", true)) {
                        markup.hidden = text.toBoolean()
                    }
                    if (tagName.equals("MultiPagePlay", true)) {
                        markup.multiPagePlay = text.toBoolean()
                    }

                    if (tagName.equals("ForceWatchDurationInSeconds", true)) {
                        // Must be an integer, or parsing throws.
                        markup.forceWatchDurationInSeconds = text.toInt()
                    }
                    if (tagName.equals("DefaultRelativeHtmlFilePath", true)) {
                        markup.defaultRelativeHtmlFilePath = text
                    }
                    if (tagName.equals("TabletLandscapeRelativeHtmlFilePath", true)) {
                        markup.tabletLandscapeRelativeHtmlFilePath = text
                    }
                    if (tagName.equals("TabletPortraitRelativeHtmlFilePath", true)) {
                        markup.tabletPortraitRelativeHtmlFilePath = text
                    }
                    if (tagName.equals("PhoneLandscapeRelativeHtmlFilePath", true)) {
                        markup.phoneLandscapeRelativeHtmlFilePath = text
                    }
                    if (tagName.equals("PhonePortraitRelativeHtmlFilePath", true)) {
                        markup.phonePortraitRelativeHtmlFilePath = text
                    }
                    if (tagName.equals("DesktopRelativeHtmlFilePath", true)) {
                        markup.desktopRelativeHtmlFilePath = text
                    }
                    if (tagName.equals("SlideShowClickAssetRef", true)) {
                        markup.slideShowClickAssetRef = text
                    }

                    if (tagName.equals("markup", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        return markup

    }

    /**
     * Builds points from x, y and point elements. x and y are held until a point closes, so a
     * point that lacks a coordinate takes the previous point's value, or 0 for the first point.
     */
    private fun handlePolygonPointList(parser: XmlPullParser): MutableList<Point> {
        var eventType = parser.eventType
        var points = mutableListOf<Point>()
        var x = 0
        var y = 0
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.END_TAG -> {
                    if (tagName.equals("x", true)) {
                        x = text.toInt()
                    }
                    if (tagName.equals("y", true)) {
                        y = text.toInt()
                    }
                    if (tagName.equals("point", true)) {
                        points.add(Point(x, y))
                    }
                    if (tagName.equals("PolygonPointList", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        return points
    }

    /**
     * jpg and thumbnail carry height and width as required integer attributes on the start tag,
     * and their file name as text read when the tag closes.
     */
    private fun handleSourcePage(parser: XmlPullParser): OVSourcePage {
        var eventType = parser.eventType
        val sourcePage = OVSourcePage()
        sourcePage.id = parser.getAttributeValue(null, "id")
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (tagName.equals("jpg", true)) {
                        // Attributes are read on the start tag because the END_TAG branch below
                        // sees only the text.
                        sourcePage.jpg.height = parser.getAttributeValue(null, "height").toInt()
                        sourcePage.jpg.width = parser.getAttributeValue(null, "width").toInt()
                    }
                    if (tagName.equals("thumbnail", true)) {
                        sourcePage.thumbnail.height =
                                parser.getAttributeValue(null, "height").toInt()
                        sourcePage.thumbnail.width = parser.getAttributeValue(null, "width").toInt()
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (tagName.equals("name", true)) {
                        sourcePage.name = text
                    }
                    if (tagName.equals("jpg", true)) {
                        sourcePage.jpg.name = text
                    }
                    if (tagName.equals("thumbnail", true)) {
                        sourcePage.thumbnail.name = text
                    }
                    if (tagName.equals("pdf", true)) {
                        sourcePage.pdf = text
                    }
                    if (tagName.equals("PageNumber", true)) {
                        sourcePage.pageNumber = text
                    }
                    if (tagName.equals("IsUsingPageText", true)) {
                        sourcePage.usingPageText = text.toBoolean()
                    }
                    if (tagName.equals("PageTextFileName", true)) {
                        sourcePage.pageTextFilename = text
                    }

                    // Matched regardless of case, so this closes the sourcepage element that parse
                    // dispatched on.
                    if (tagName.equals("SourcePage", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        // The path is folder, then source page name, then thumbnail name: "/pubs/a", "p1" and
        // "t1.jpg" give "/pubs/a/p1/t1.jpg".
        sourcePage.thumbnail.path =
                File(File(pathToPublicationFolder, sourcePage.name), sourcePage.thumbnail.name).absolutePath
        return sourcePage
    }

    /**
     * Gathers values into locals while scanning, then copies them onto a new OVAsset. Tags that
     * are absent keep their defaults: empty strings, false, 0 and a transparent colour.
     */
    private fun handleAsset(parser: XmlPullParser): OVAsset {
        var eventType = parser.eventType
        // id stays null when the attribute is absent, and parse then stores the asset under a null
        // key.
        val id = parser.getAttributeValue(null, "id")
        var name = ""
        var type = ""
        var value = ""
        var iPadFile = ""
        var slideShowItems = mutableListOf<OVSlideShowItem>()
        var displayAs = ""
        var slideShowColor: Int
        var slideShowEffect = ""
        var slideShowDirection = ""
        var slideShowTransitionDuration: Float = 0.0f
        var slideShowVisibleTime: Float = 0.0f
        var slideShowFullScreen: Boolean = false
        var slideShowPlayOnce: Boolean = false
        var slideShowNoWeb: Boolean = false
        var slideShowIsPremium: Boolean = false
        var slideShowFullScreenOnly: Boolean = false
        var onDemand: Boolean = false
        var displayHeight: Int = 0
        var displayWidth: Int = 0
        var asset = OVAsset()
        slideShowColor = Color.argb(0, 0, 0, 0)
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (tagName.equals("slideShowItem", true)) {
                        // A null result is an item that was dropped. Kept items go both to this
                        // asset and to the shared list that parse links after the document ends.
                        val ovSlideShowItem = handleSlideShowItem(parser)
                        if (ovSlideShowItem != null) {

                            slideShowItems.add(ovSlideShowItem)
                            ovSlideShowItems.add(ovSlideShowItem)
                        }
                    }
                    if (tagName.equals("slideShowColor", true)) {
                        // handleSlideShowColor consumes the colour element, so its red, green,
                        // blue and alpha children never reach this loop.
                        slideShowColor = handleSlideShowColor(parser)
                    }
                }
                XmlPullParser.END_TAG -> {

                    if (tagName.equals("name", true)) {
                        name = text
                    }
                    if (tagName.equals("type", true)) {
                        type = text
                    }
                    if (tagName.equals("value", true)) {
                        value = text
                    }
                    if (tagName.equals("displayheight", true)) {
                        // Display sizes must be integers, or toInt throws.
                        displayHeight = text.toInt()
                    }
                    if (tagName.equals("displaywidth", true)) {
                        displayWidth = text.toInt()
                    }
                    if (tagName.equals("displayas", true)) {
                        displayAs = text
                    }
                    if (tagName.equals("ipadFile", true)) {
                        iPadFile = text
                    }
                    if (tagName.equals("onDemand", true)) {
                        onDemand = text.toBoolean()
                    }
                    if (tagName.equals("slideShowEffect", true)) {
                        slideShowEffect = text
                    }
                    if (tagName.equals("slideShowDirection", true)) {
                        slideShowDirection = text
                    }
                    if (tagName.equals("slideShowTransitionDuration", true)) {
                        // Durations and times go through toFloat, which throws on non-numeric
                        // text.
                        slideShowTransitionDuration = text.toFloat()
                    }
                    if (tagName.equals("slideShowVisibleTime", true)) {
                        slideShowVisibleTime = text.toFloat()
                    }
                    if (tagName.equals("slideShowFullScreen", true)) {
                        slideShowFullScreen = text.toBoolean()
                    }
                    if (tagName.equals("slideShowPlayOnce", true)) {
                        slideShowPlayOnce = text.toBoolean()
                    }
                    if (tagName.equals("slideShowNoWeb", true)) {
                        slideShowNoWeb = text.toBoolean()
                    }
                    if (tagName.equals("slideShowIsPremium", true)) {
                        slideShowIsPremium = text.toBoolean()
                    }
                    if (tagName.equals("slideShowFullScreenOnly", true)) {
                        slideShowFullScreenOnly = text.toBoolean()
                    }

                    if (tagName.equals("asset", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        asset.id = id
        asset.name = name
        asset.type = type
        asset.value = value
        asset.displayHeight = displayHeight
        asset.displayWidth = displayWidth
        asset.displayAs = displayAs
        asset.iPadFile = iPadFile
        asset.onDemand = onDemand
        asset.slideShowEffect = slideShowEffect
        asset.slideShowDirection = slideShowDirection
        asset.slideShowTransitionDuration = slideShowTransitionDuration
        asset.slideShowVisibleTime = slideShowVisibleTime
        asset.isSlideShowFullScreen = slideShowFullScreen
        asset.isSlideShowPlayOnce = slideShowPlayOnce
        asset.isSlideShowNoWeb = slideShowNoWeb
        asset.isSlideShowIsPremium = slideShowIsPremium
        asset.isSlideShowFullScreenOnly = slideShowFullScreenOnly
        asset.slideShowColor = slideShowColor
        // Items are copied into an array in document order.
        asset.slideShowItems = slideShowItems.toTypedArray()
        return asset
    }

    /**
     * Reads alpha, red, green and blue children until slideShowColor closes and packs them as
     * 0xAARRGGBB, with missing components left at 0.
     */
    private fun handleSlideShowColor(parser: XmlPullParser): Int {
        var eventType = parser.eventType
        var red: Int = 0
        var green: Int = 0
        var blue: Int = 0
        var alpha: Int = 0
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.END_TAG -> {
                    if (tagName.equals("alpha", true)) {
                        alpha = text.toInt()
                    }
                    if (tagName.equals("red", true)) {
                        red = text.toInt()
                    }
                    if (tagName.equals("green", true)) {
                        green = text.toInt()
                    }
                    if (tagName.equals("blue", true)) {
                        blue = text.toInt()
                    }
                    if (tagName.equals("slideShowColor", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        return Color.argb(alpha, red, green, blue)
    }

    /**
     * Reads the caption, click and reference fields of a slideShowItem as each child closes, with
     * missing fields left as empty strings, and returns null for items tagged as removed.
     */
    private fun handleSlideShowItem(parser: XmlPullParser): OVSlideShowItem? {
        var eventType = parser.eventType
        var clickEvent = ""
        var clickValue = ""
        var assetRef = ""
        var ssVersionTag = ""
        var captionTitle = ""
        var captionDescription = ""
        var captionCopyright = ""
        while (eventType != XmlPullParser.END_DOCUMENT) {
            var tagName = parser.name
            when (eventType) {
                XmlPullParser.END_TAG -> {
                    if (tagName.equals("clickEvent", true)) {
                        clickEvent = text
                    }
                    if (tagName.equals("clickValue", true)) {
                        clickValue = text
                    }
                    if (tagName.equals("assetRef", true)) {
                        assetRef = text
                    }
                    if (tagName.equals("ssVersionTag", true)) {
                        ssVersionTag = text
                    }
                    if (tagName.equals("captionTitle", true)) {
                        captionTitle = text
                    }
                    if (tagName.equals("captionDescription", true)) {
                        captionDescription = text
                    }
                    if (tagName.equals("captionCopyright", true)) {
                        captionCopyright = text
                    }
                    if (tagName.equals("slideShowItem", true)) {
                        break
                    }
                }
                XmlPullParser.TEXT -> {
                    text = parser.text.trim { it <= ' ' }
                }
            }
            eventType = parser.next()
        }
        var ovSlideShowItem = OVSlideShowItem()
        ovSlideShowItem.assetRef = assetRef
        ovSlideShowItem.captionCopyright = captionCopyright
        ovSlideShowItem.captionDescription = captionDescription
        ovSlideShowItem.captionTitle = captionTitle
        ovSlideShowItem.clickEvent = clickEvent
        ovSlideShowItem.clickValue = clickValue
        ovSlideShowItem.ssVersionTag = ssVersionTag
        // Items tagged as removed are skipped by the caller
        if (ovSlideShowItem.ssVersionTag.contains("removed"))
            return null
        return ovSlideShowItem
    }


}
