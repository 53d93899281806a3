/*
 * Parses an XML validation response whose root must be a status element and turns it into the
 * app's print-subscription state. parseResponse sets up a pull parser and moves it to the root
 * tag, then readResult checks that tag's attributes. On success the subscription period goes into
 * StorefrontPrefs and ExternalSubscriptionValidator is marked validated. On failure a
 * ValidationFailedException carries the element's error text.
 */
package com.example.breton.publicationxmlparser.printvalidation

import android.util.Xml
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.util.Dlog
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class EsmResponseParser {

    @Throws(XmlPullParserException::class, ValidationFailedException::class, IOException::class)
    fun parseResponse(inputStream: InputStream) {
        val parser = Xml.newPullParser()
        // Namespace processing is off, so tag names are matched as plain strings.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // A null encoding lets the parser detect the encoding from the stream itself.
        parser.setInput(inputStream, null)
        // nextTag skips whitespace and prolog events to reach the root start tag, which readResult
        // requires.
        parser.nextTag()
        readResult(parser)
    }

    @Throws(XmlPullParserException::class, ValidationFailedException::class, IOException::class)
    private fun readResult(parser: XmlPullParser) {
        // Throws XmlPullParserException unless the current event is a start tag named exactly
        // status.
        parser.require(XmlPullParser.START_TAG, null, "status")
        var eventType: Int = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG
                    && parser.name.equals("status", true)) {
                val validated = parser.getAttributeValue(null, "validated")
                val code = parser.getAttributeValue(null, "code")
                // Both attributes must match, ignoring case, so validated="TRUE" with
                // code="success" passes. A missing attribute is null, which compares unequal, so
                // the response fails.
                val result = validated.equals("true", true)
                        && code.equals("SUCCESS", true)
                if (!result) {
                    // Invalid response
                    val message = parser.getAttributeValue(null, "error")
                    throw ValidationFailedException(message)
                }
                val remainingTime = parser.getAttributeValue(null, "remaining_time")
                val subscriptionStart = parser.getAttributeValue(null, "subscription_start")
                val subscriptionEnd = parser.getAttributeValue(null, "subscription_end")
                // The values are stored as received, possibly null, before the validator flag is
                // set.
                StorefrontPrefs.printValidationSubscriptionRemainingTime = remainingTime
                StorefrontPrefs.printValidationSubscriptionStart = subscriptionStart
                StorefrontPrefs.printValidationSubscriptionEnd = subscriptionEnd

                Dlog.d("readResult:", "Validated subscription ********************")
                ExternalSubscriptionValidator.setValidated()
                // Valid response
                return
            }
            parser.next()
            eventType = parser.eventType
        }
        Dlog.d("readResult:", "Invalidated subscription ********************")
        ExternalSubscriptionValidator.invalidate()
    }
}
