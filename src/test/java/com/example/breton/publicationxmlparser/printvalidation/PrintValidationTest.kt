/*
 * Tests print-subscription validation. It covers the login form in settings, the requests that
 * ExternalSubscriptionValidator sends, the validated view and its logout, the expiry warning,
 * revalidation when the storefront resumes, and PrintValidationActivity. Requests are checked
 * against the list Device.server records. Results arrive through the validate callback or as
 * toasts read with ShadowToast. The validated state lives in StorefrontPrefs, so tests that need a
 * subscriber write it there before a screen or the validator reads it.
 */
package com.example.breton.publicationxmlparser.printvalidation

import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.example.breton.publicationxmlparser.MainActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.settings.openSetting
import com.example.breton.publicationxmlparser.settings.settingView
import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = [TextToastView::class])
class PrintValidationTest {

    /**
     * The refusal text the server is expected to answer with for these credentials.
     */
    private val refusal = "No print subscription was found for these details."
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Parses and prints the stored subscription dates in UTC, in the format StorefrontPrefs holds
     * them.
     */
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** The app as it starts: MainActivity sets the validator up. */
    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { Device.settle() }

    /**
     * Keeps only the validation requests among everything the server recorded.
     */
    private fun esmRequests() = Device.server.requests.filter { it.contains("esm_validate.php") }

    /**
     * Writes a validated subscriber whose subscription started at a fixed time and ends at the
     * given end.
     */
    private fun storeValidatedSubscriber(end: String) {
        StorefrontPrefs.printValidationStatus = true
        StorefrontPrefs.printValidationUsername = "reader@example.com"
        StorefrontPrefs.printValidationSubscriptionStart = "2025-01-01 06:00:00"
        StorefrontPrefs.printValidationSubscriptionEnd = end
    }

    /**
     * Fills the three fields in order, then presses login; fewer than three values throws on
     * values[i].
     */
    private fun View.login(vararg values: String) {
        listOf(R.id.printValidationVal1, R.id.printValidationVal2, R.id.printValidationVal3).forEachIndexed { i, id ->
            findViewById<TextView>(id)!!.text = values[i]
        }
        findViewById<Button>(R.id.printValidationLoginButton)!!.performClick()
    }

    @Test
    fun loginFormShowsRequiredErrorsProgressAndTheServersRefusal() {
        Device.boot()
        launchMain()
        val form = openSetting("Print subscription").settingView()
        val login = form.findViewById<Button>(R.id.printValidationLoginButton)!!
        val progress = form.findViewById<ProgressBar>(R.id.printValidationProgressBar)!!
        // The number of requests so far, so any request sent by the form can be counted.
        val asked = esmRequests().size

        form.login("reader@example.com", "", "")
        // Only the second field is flagged, although the third is empty too.
        assertEquals(app.getString(R.string.required), form.findViewById<TextView>(R.id.printValidationVal2)!!.error.toString())
        assertNull(form.findViewById<TextView>(R.id.printValidationVal3)!!.error)
        // No request was sent for the incomplete form.
        assertEquals(asked, esmRequests().size)

        form.login("reader@example.com", "secret", "12345")
        assertEquals(View.VISIBLE, progress.visibility)
        // The progress bar shows and the button is disabled as soon as the click happens, before
        // any reply.
        assertFalse(login.isEnabled)
        Device.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, progress.visibility)
        // After the refusal, the form is ready for another try.
        assertTrue(login.isEnabled)
        assertFalse(ExternalSubscriptionValidator.isValidated)
    }

    @Test
    fun validatorSendsTheEsmRequest() {
        Device.boot()
        launchMain()
        var result: String? = null
        // The callback receives the server's answer as text.
        ExternalSubscriptionValidator.validate("reader@example.com", "secret", "") { result = it }
        Device.waitFor { result != null }

        assertEquals(refusal, result)
        // Base64 with DEFAULT flags ends in a newline, which the request carries URL-encoded as
        // %0A.
        val password = Base64.encodeToString("secret".toByteArray(), Base64.DEFAULT).replace("\n", "%0A")
        // The @ in the username is encoded as %40, and the device ID goes in the reference
        // parameter.
        assertTrue(esmRequests().last().endsWith("esm_validate.php?username=reader%40example.com&password=$password" +
                "&reference=robolectric-device&pubaccount=subscriber%40publisher.example"))
    }

    @Test
    fun validatorSendsTheSnRequestWhenHeadersAreConfigured() {
        Device.boot()
        launchMain()
        val url = "http://subscriptions.example/zen-cart/ovplugin/esm_validate.php"
        // With a header map, the validator is expected to build the SN request instead of the ESM
        // one.
        ExternalSubscriptionValidator.init(Util.getDeviceId(app), url, hashMapOf("X-Client-Id" to "reader-app"), app)
        try {
            var result: String? = null
            // For this request, the customer ID comes first, then the email and then the zip.
            ExternalSubscriptionValidator.validate("C-1001", "reader@example.com", "12345") { result = it }
            Device.waitFor { result != null }

            assertEquals("Error.", result)
            assertTrue(esmRequests().last().endsWith("esm_validate.php?email=reader%40example.com&customerID=C-1001" +
                    "&zip=12345&deviceID=robolectric-device&abotyp=SNHD&action=authorize"))
        } finally {
            // Re-initialises with no headers, so later tests get the ESM request again.
            ExternalSubscriptionValidator.init(Util.getDeviceId(app), url, hashMapOf(), app)
        }
    }

    @Test
    fun validatedViewShowsTheSubscriberAndLogsOut() {
        Device.boot()
        // Midnight UTC today plus 21 days and 6 hours, so the subscription ends at 06:00 UTC, 21
        // days from now.
        val end = utc.format(Date(System.currentTimeMillis() / 86400000 * 86400000 + 21 * 86400000L + 6 * 3600000L))
        storeValidatedSubscriber(end)
        val detail = openSetting("Print subscription")
        val shown = detail.settingView()
        assertTrue(shown is PrintValidatedView)
        assertEquals("reader@example.com", shown.findViewById<TextView>(R.id.printValidatedUsername)!!.text.toString())
        // The start date is expected to be shown as the parsed Date's toString.
        assertEquals(utc.parse("2025-01-01 06:00:00").toString(), shown.findViewById<TextView>(R.id.printValidatedStartDate)!!.text.toString())
        // Whole days from the server's latest date to the end; integer division drops the part of
        // a day.
        val days = (utc.parse(end).time - PubstoreRepository.latestServerDate().time) / 86400000
        assertTrue(shown.findViewById<TextView>(R.id.printValidatedRemainingTime)!!.text.startsWith("$days days, "))

        shown.findViewById<Button>(R.id.printValidationLogoutButton)!!.performClick()
        Device.settle()
        assertFalse(ExternalSubscriptionValidator.isValidated)
        // After logout, the setting is expected to show the login form again.
        assertTrue(detail.settingView() is PrintValidationView)
    }

    @Test
    fun expiryWarningShowsTheRemainingTime() {
        Device.boot()
        launchMain()
        storeValidatedSubscriber("2099-12-31 06:00:00")
        // 3 × 86400 + 6 × 3600 = 280800 seconds, expected to be shown as "3 days 6 hours 0 minutes
        // ".
        StorefrontPrefs.printValidationSubscriptionRemainingTime = (3 * 86400 + 6 * 3600).toString()
        ExternalSubscriptionValidator.informUser()
        assertEquals(app.getString(R.string.print_validation_will_expire) + " 3 days 6 hours 0 minutes ",
                ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storefrontResumeRevalidatesAndTheRefusalEndsTheValidation() {
        Device.boot()
        storeValidatedSubscriber("2099-12-31 06:00:00")
        // The stored credentials that a resume is expected to send again.
        StorefrontPrefs.printValidationValue1 = "reader@example.com"
        StorefrontPrefs.printValidationValue2 = "secret"
        val main = launchMain()
        // Launching revalidates against the server, and the refusal is expected to clear the
        // validated state.
        Device.waitFor { !ExternalSubscriptionValidator.isValidated }
        val asked = esmRequests().size
        // Clears earlier toasts, so the wait below sees only the one caused by the resume.
        ShadowToast.reset()

        main.pause().resume()
        Device.waitFor { ShadowToast.getTextOfLatestToast() != null }
        // A pause and resume must send exactly one more request.
        assertEquals(asked + 1, esmRequests().size)
        assertEquals(app.getString(R.string.print_validation_expired), ShadowToast.getTextOfLatestToast())
        assertFalse(ExternalSubscriptionValidator.isValidated)
    }

    @Test
    fun printValidationActivityStartedByAnIntentStaysOpenOnRefusal() {
        Device.boot()
        launchMain()
        val activity = Robolectric.buildActivity(PrintValidationActivity::class.java,
                Intent(app, PrintValidationActivity::class.java)).setup().get()
        // The form is part of the activity's own layout, so the fields are found from the decor
        // view.
        activity.window.decorView.login("reader@example.com", "secret", "12345")
        Device.waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        // The refusal leaves the activity open, so the user can try again.
        assertFalse(activity.isFinishing)
    }
}
