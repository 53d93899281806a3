package com.example.breton.publicationxmlparser.store.viewholders

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream

/**
 * Parses the showcase ad served at AppPropertiesManager.storefrontAdUrl.
 *
 * The format is one `ad` element holding the image to show and the page a tap opens:
 *
 * ```xml
 * <ad>
 *   <imageUrl>http://publisher.example/ads/banner.jpg</imageUrl>
 *   <linkUrl>http://publisher.example/offer.html</linkUrl>
 * </ad>
 * ```
 *
 * Element names match exactly; surrounding whitespace in the values is trimmed; other elements
 * are ignored. An ad is returned only when both values are present and not blank, because the
 * showcase loads the image and opens the link on a tap.
 */
class AdXmlParser {

    class AdDetails(val imageUrl: String, val linkUrl: String)

    /**
     * Reads the whole stream and closes it. Returns null when the document has no `ad` element
     * with both values.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(inputStream: InputStream): AdDetails? {
        inputStream.use {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(it, null)

            var inAd = false
            var imageUrl = ""
            var linkUrl = ""

            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        TAG_AD -> inAd = true
                        TAG_IMAGE_URL -> if (inAd) imageUrl = parser.nextText().trim()
                        TAG_LINK_URL -> if (inAd) linkUrl = parser.nextText().trim()
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.name == TAG_AD) {
                    break
                }
                eventType = parser.next()
            }

            if (imageUrl.isBlank() || linkUrl.isBlank()) {
                return null
            }
            return AdDetails(imageUrl, linkUrl)
        }
    }

    companion object {
        private const val TAG_AD = "ad"
        private const val TAG_IMAGE_URL = "imageUrl"
        private const val TAG_LINK_URL = "linkUrl"
    }
}
