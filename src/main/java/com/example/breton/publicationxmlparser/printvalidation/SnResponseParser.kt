/*
 * Parses an authorization response whose root element must be xml, then passes the outcome on.
 * parseResponse sets up a pull parser, and readResult walks the root's children: authorization
 * sets the success flag, validTo gives an expiry in seconds, and description and code are only
 * logged. Once the root closes, the remaining time is saved to StorefrontPrefs and
 * ExternalSubscriptionValidator is validated or invalidated. readText and skip leave the parser on
 * each element's END_TAG, which the require checks rely on.
 */
package com.example.breton.publicationxmlparser.printvalidation

import android.util.Xml
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.util.Dlog
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Date
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Parser instance that parses incoming XML response from SN's Authorization
 * Server.
 */
internal class SnResponseParser {
    /**
     * parseResponse does not reset these fields, so a reused instance keeps earlier values for any
     * element a later response lacks.
     */
    private var success = false
    private var validTo = 0

    @Throws(XmlPullParserException::class, IOException::class)
    fun parseResponse(string: String) {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        Dlog.d("SnResponseParser", "response = $string")
        // toByteArray encodes as UTF-8, and a null encoding lets the parser detect it from the
        // input.
        parser.setInput(ByteArrayInputStream(string.toByteArray()), null)
        parser.nextTag()
        readResult(parser)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readResult(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, null, "xml")
        var errorDescription: String? = null
        var errorCode: String? = null
        // Each child is consumed through its own END_TAG, so the first END_TAG seen at this level
        // is the root's, and it ends the loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            val name = parser.name
            if (name.equals("authorization", ignoreCase = true)) {
                success = readAuthorization(parser)
            } else if (name.equals("validTo", ignoreCase = true)) {
                parser.require(XmlPullParser.START_TAG, null, "validTo")
                // Empty or non-integer text makes toInt throw NumberFormatException, which escapes
                // parseResponse.
                validTo = parser.readText().toInt()
                parser.require(XmlPullParser.END_TAG, null, "validTo")
            } else if (name.equals("description", ignoreCase = true)) {
                parser.require(XmlPullParser.START_TAG, null, "description")
                errorDescription = parser.readText()
                parser.require(XmlPullParser.END_TAG, null, "description")
            } else if (name.equals("code", ignoreCase = true)) {
                parser.require(XmlPullParser.START_TAG, null, "code")
                errorCode = parser.readText()
                parser.require(XmlPullParser.END_TAG, null, "code")
            } else {
                parser.skip()
            }
        }
        // Whole seconds now, from Long division before the rounding; with validTo 1000 and now
        // 400, the stored string is 600.
        val timeNow = Math.round((Date().time / 1000).toFloat())
        StorefrontPrefs.printValidationSubscriptionRemainingTime = (validTo - timeNow).toString()
        if (errorCode != null) {
            Dlog.d("ESV", "errorCode: $errorCode :: errorDescription: $errorDescription")
        }
        if (success) {
            ExternalSubscriptionValidator.setValidated()
        } else {
            ExternalSubscriptionValidator.invalidate()
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readAuthorization(parser: XmlPullParser): Boolean {
        parser.require(XmlPullParser.START_TAG, null, "authorization")
        var result = ""
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "result") {
                result = readAuthResult(parser)
            } else {
                parser.skip()
            }
        }
        // With no result element, result stays empty and this gives false.
        return result.equals("success", ignoreCase = true)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readAuthResult(parser: XmlPullParser): String {
        parser.require(XmlPullParser.START_TAG, null, "result")
        val result = parser.readText()
        parser.require(XmlPullParser.END_TAG, null, "result")
        return result
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun XmlPullParser.readText(): String {
        var result = ""
        if (next() == XmlPullParser.TEXT) {
            result = text
            nextTag()
        }
        return result
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun XmlPullParser.skip() {
        if (eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        var depth = 1
        while (depth != 0) {
            when (next()) {
                XmlPullParser.END_TAG -> {
                    depth--
                }
                XmlPullParser.START_TAG -> {
                    depth++
                }
            }
        }
    }

}
