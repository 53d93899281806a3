/*
 * Checks PubDetailActivity against the synced catalogue. It covers the text and preview pages,
 * with paging in both reading directions, and preview manifest parsing. It also covers the action
 * and login buttons for each kind of publication, the favourite and delete menu items, the path to
 * print validation and an unknown id. startWithCatalogue installs billing before boot and syncs
 * the catalogue before any detail opens.
 */
package com.example.breton.publicationxmlparser.store

import android.content.DialogInterface
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.download.PublicationDownloadManager
import com.example.breton.publicationxmlparser.settings.SettingDetailActivity
import com.example.breton.publicationxmlparser.settings.SettingModel
import com.example.breton.publicationxmlparser.store.pubdetail.PubDetailActivity
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.ResponseBody
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PubDetailTest {

    @After
    fun close() = closeScreens()

    private fun startWithCatalogue() {
        Device.installPlayStore()
        Device.boot()
        Device.settle()
        PubstoreRepository.syncPublist()
    }

    private fun PubDetailActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun PubDetailActivity.action() = findViewById<Button>(R.id.pubDetailActionButton)!!

    /** The action button's text and whether it is enabled, and whether the login button shows, once settled. */
    private fun PubDetailActivity.buttons(): Triple<String, Boolean, Boolean> {
        // Reads only after the action label is non-empty and Device.settle() has returned, so all
        // three values are taken at the same point.
        Device.waitFor { action().text.isNotEmpty() }
        Device.settle()
        return Triple(action().text.toString(), action().isEnabled,
                findViewById<Button>(R.id.pubDetailLoginButton)!!.visibility == View.VISIBLE)
    }

    @Test
    fun showsTheDetailsAndPreviewPagesInReadingDirection() {
        startWithCatalogue()
        val detail = openDetail(101)
        assertEquals("The Daily Sample", detail.text(R.id.pubDetailNameView))
        assertEquals("1 December 2025", detail.text(R.id.pubDetailIssueTagView))
        assertEquals("Two sections, a table of contents and every kind of markup.", detail.text(R.id.pubDetailDescriptionView))
        // Opening the detail must request this publication's showcase path from Device.server.
        assertTrue(Device.server.requests.any { "/pubs/sample-ltr-0001/showcase" in it })

        // Left to right: right goes forward, left goes back and stops at the first page.
        Device.waitFor { detail.findViewById<View>(R.id.previewTextView)!!.visibility == View.VISIBLE }
        assertEquals("Preview 1 of 3", detail.text(R.id.previewTextView))
        detail.findViewById<ImageButton>(R.id.previewRightButton)!!.performClick()
        assertEquals("Preview 2 of 3", detail.text(R.id.previewTextView))
        // Paging to the second preview fetches preview2.png of the same publication.
        Device.waitFor { Device.server.requests.any { it.endsWith("/pubs/sample-ltr-0001/preview2.png") } }
        detail.findViewById<ImageButton>(R.id.previewLeftButton)!!.performClick()
        // From page 2 the first left tap goes to page 1 and the second stays there, at the lower
        // bound.
        detail.findViewById<ImageButton>(R.id.previewLeftButton)!!.performClick()
        assertEquals("Preview 1 of 3", detail.text(R.id.previewTextView))

        // Right to left: left goes forward.
        val rtl = openDetail(102)
        Device.waitFor { rtl.findViewById<View>(R.id.previewTextView)!!.visibility == View.VISIBLE }
        // Publication 102 has two previews and reads right to left: left moves to 2 of 2, and
        // right moves back to 1 of 2.
        rtl.findViewById<ImageButton>(R.id.previewLeftButton)!!.performClick()
        assertEquals("Preview 2 of 2", rtl.text(R.id.previewTextView))
        rtl.findViewById<ImageButton>(R.id.previewRightButton)!!.performClick()
        assertEquals("Preview 1 of 2", rtl.text(R.id.previewTextView))
    }

    @Test
    fun aPreviewManifestWithoutDirectionReadsRightToLeftAndAMalformedOneIsIgnored() {
        startWithCatalogue()
        val detail = openDetail(101)
        Device.settle()
        // The truncated manifest must be ignored, including its LeftToRightReading attribute.
        // After the well-formed manifest with no direction, the left button still goes forward, as
        // for right to left.
        detail.parsePreviewManifestResponse(ResponseBody.create(null, "<AvailablePreviewImages LeftToRightReading=\"true\"><PreviewImage>preview1.png"))
        detail.parsePreviewManifestResponse(ResponseBody.create(null, "<AvailablePreviewImages>" +
                "<PreviewImage>preview1.png</PreviewImage><PreviewImage>preview2.png</PreviewImage></AvailablePreviewImages>"))
        // Called by hand to refresh the label and buttons after the manifests were parsed
        // directly.
        detail.setPreviewButtonState()
        assertEquals("Preview 1 of 2", detail.text(R.id.previewTextView))
        detail.findViewById<ImageButton>(R.id.previewLeftButton)!!.performClick()
        assertEquals("Preview 2 of 2", detail.text(R.id.previewTextView))
    }

    @Test
    fun actionButtonStates() {
        startWithCatalogue()
        downloaded("sample-ltr-0001")
        // With its folder in place, 101 offers Read and the login button stays hidden.
        assertEquals(Triple("Read", true, false), openDetail(101).buttons())

        val free = openDetail(102)
        assertEquals(Triple("Download", true, false), free.buttons())
        free.action().performClick()
        // After the tap the label must change to Please wait, and the button must be disabled
        // while the download runs.
        stepUntil { free.action().text.toString() == "Please wait" }
        assertFalse(free.action().isEnabled)
        // Stopped so the running download does not carry into the rest of the test.
        PublicationDownloadManager.stopDownloadFor(free.publication!!)

        // Premium and not entitled: the billing stand-in has no price for the aspid, so nothing is for sale.
        assertEquals(Triple("Subscribers only", false, false), openDetail(104).buttons())
        // A print edition: its subscribers can log in.
        assertEquals(Triple("Subscribers only", false, true), openDetail(105).buttons())

        // Within a validated print subscription (the state a validation stores), premium issues download.
        StorefrontPrefs.printValidationStatus = true
        // The start lies in the past and the end far ahead, so the current time falls inside the
        // period and 105 must offer Download with the login button hidden.
        StorefrontPrefs.printValidationSubscriptionStart = "2025-01-01 06:00:00"
        StorefrontPrefs.printValidationSubscriptionEnd = "2099-01-01 06:00:00"
        assertEquals(Triple("Download", true, false), openDetail(105).buttons())
    }

    @Test
    fun favouriteAndDeleteWithItsDialog() {
        startWithCatalogue()
        val folder = downloaded("sample-ltr-0001")
        val detail = openDetail(101)
        assertEquals("Read", detail.buttons().first)
        val menu = detail.findViewById<Toolbar>(R.id.mainToolbar)!!.menu
        // Delete is expected to be enabled because the publication is downloaded.
        assertTrue(menu.findItem(R.id.deleteMenuItem).isEnabled)

        shadowOf(detail).clickMenuItem(R.id.favoriteMenuItem)
        // The favourite is stored by its id string; a second click removes it, leaving an empty
        // set.
        assertEquals(setOf("sample-ltr-0001"), StorefrontPrefs.favorites)
        Device.settle()
        // A full alpha of 255 marks the favourite icon as set.
        assertEquals(255, menu.findItem(R.id.favoriteMenuItem).icon!!.alpha)
        shadowOf(detail).clickMenuItem(R.id.favoriteMenuItem)
        assertEquals(setOf<String>(), StorefrontPrefs.favorites)

        shadowOf(detail).clickMenuItem(R.id.deleteMenuItem)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete The Daily Sample?", shadowOf(dialog).title.toString())
        // Confirming the dialog must delete the folder, show a toast and return the button to
        // Download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Device.waitFor { detail.action().text.toString() == "Download" }
        assertFalse(folder.exists())
        assertEquals("The publication was deleted.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theLoginButtonOpensPrintValidation() {
        startWithCatalogue()
        val detail = openDetail(105)
        assertTrue(detail.buttons().third)
        detail.findViewById<Button>(R.id.pubDetailLoginButton)!!.performClick()
        val next = shadowOf(detail).nextStartedActivity
        assertEquals(SettingDetailActivity::class.java.name, next.component!!.className)
        // The extra key here is item_id, and the model opens print_validation with the title
        // Account.
        assertEquals(SettingModel("print_validation", "Account"), next.getParcelableExtra<SettingModel>("item_id"))
    }

    @Test
    fun anUnknownIdShowsAnErrorAndCloses() {
        startWithCatalogue()
        // An unknown id must finish the screen at once and show the error toast.
        val detail = openDetail(9999)
        assertTrue(detail.isFinishing)
        assertEquals("The details of this publication could not be loaded.", ShadowToast.getTextOfLatestToast())
    }
}
