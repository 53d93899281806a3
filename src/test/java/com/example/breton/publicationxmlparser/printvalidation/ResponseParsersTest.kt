/*
 * Feeds sample replies to the two print-validation parsers and checks the shared state they leave
 * behind: ExternalSubscriptionValidator.isValidated and validatedUser, and the remaining time
 * stored in StorefrontPrefs. EsmResponseParser reads a stream whose root element is status, and
 * SnResponseParser reads a string whose root is xml. Both write to the same validator, so the
 * order of the calls in the single test matters.
 */
package com.example.breton.publicationxmlparser.printvalidation

import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.xmlpull.v1.XmlPullParserException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ResponseParsersTest {

    /**
     * Parses in UTC with a 24-hour HH field, so the expected subscription end "2024-12-31
     * 11:59:59" is 11:59:59 in the morning, UTC, and the parser must yield that same instant.
     */
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Test
    fun esmAndSnParsersOnSuccessAndErrorReplies() {
        Device.boot()
        EsmResponseParser().parseResponse(("<status validated=\"true\" code=\"success\" remaining_time=\"864000\" " +
                "subscription_start=\"2024-01-01 00:00:00\" subscription_end=\"2024-12-31 11:59:59\"/>").byteInputStream())
        assertTrue(ExternalSubscriptionValidator.isValidated)
        assertEquals("864000", StorefrontPrefs.printValidationSubscriptionRemainingTime)
        assertEquals(utc.parse("2024-12-31 11:59:59"), ExternalSubscriptionValidator.validatedUser!!.subscriptionEnd)

        // An error reply must throw ValidationFailedException with the error attribute as its
        // message; if nothing is thrown, the value is null and the next assertion fails.
        val error = try {
            EsmResponseParser().parseResponse("<status validated=\"false\" code=\"ERROR\" error=\"Unknown customer\"/>".byteInputStream())
            null
        } catch (e: ValidationFailedException) {
            e.message
        }
        assertEquals("Unknown customer", error)
        // A failed validation must leave the remaining time stored by the earlier success
        // unchanged.
        assertEquals("864000", StorefrontPrefs.printValidationSubscriptionRemainingTime)
        val wrongRoot = try {
            EsmResponseParser().parseResponse("<reply validated=\"true\" code=\"SUCCESS\"/>".byteInputStream())
            false
        } catch (e: XmlPullParserException) {
            true
        }
        assertTrue(wrongRoot)

        // One day from now in epoch seconds: milliseconds divided by 1000, plus 86400.
        val validTo = System.currentTimeMillis() / 1000 + 86400
        SnResponseParser().parseResponse("<xml><authorization><result>failure</result></authorization>" +
                "<validTo>0</validTo><code>1</code><description>Unknown customer</description></xml>")
        assertFalse(ExternalSubscriptionValidator.isValidated)
        SnResponseParser().parseResponse("<xml><authorization><result>SUCCESS</result></authorization>" +
                "<validTo>$validTo</validTo><code>0</code><description>ok</description></xml>")
        assertTrue(ExternalSubscriptionValidator.isValidated)
        // The stored remaining time comes from validTo minus the current time, so it lands near
        // 86400; the 200-second margin absorbs the time that passes after validTo is computed.
        assertTrue(Math.abs(StorefrontPrefs.printValidationSubscriptionRemainingTime.toLong() - 86400) < 200)
    }
}
