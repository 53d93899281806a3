/*
 * Login form for print subscription validation. It has three text fields prefilled from
 * StorefrontPrefs, an info button and a login button. A login tap disables the button and checks
 * that no field is blank. It then shows progress and sends the trimmed values to
 * ExternalSubscriptionValidator.validate. That call's callback hides progress, re-enables the
 * button, shows a toast and notifies the listener. AutoDownloader.check runs only after a
 * "success" result. The listener is read at click and callback time, so setting it after
 * construction, as PrintValidationActivity does, is enough.
 */
package com.example.breton.publicationxmlparser.printvalidation

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.autodownload.AutoDownloader
import com.example.breton.publicationxmlparser.store.StorefrontPrefs

class PrintValidationView : ScrollView {

    constructor(context: Context?) : super(context) {
        inflate(this.context, R.layout.layout_print_validation_shell, this)
        // Views are looked up as nullable, and a missing one is skipped through the safe calls
        // below.
        val progressBar: ProgressBar? = findViewById(R.id.printValidationProgressBar)
        val val1EditText: TextInputEditText? = findViewById(R.id.printValidationVal1)
        val val2EditText: TextInputEditText? = findViewById(R.id.printValidationVal2)
        val val3EditText: TextInputEditText? = findViewById(R.id.printValidationVal3)
        // Fields start with the values held in StorefrontPrefs.
        val1EditText?.setText(StorefrontPrefs.printValidationValue1)
        val2EditText?.setText(StorefrontPrefs.printValidationValue2)
        val3EditText?.setText(StorefrontPrefs.printValidationValue3)
        // Forwards info taps to the listener, and nothing happens if none is set.
        findViewById<Button>(R.id.printValidationInfoButton)?.setOnClickListener { listener?.onInfoButton() }
        // The button is disabled first so further taps cannot start a second validation while one
        // is pending.
        findViewById<Button>(R.id.printValidationLoginButton)?.setOnClickListener { button ->
            button.isEnabled = false
            // Stops at the first blank field, marking only that field with an error.
            if (validateInput(val1EditText, val2EditText, val3EditText)) {
                progressBar?.visibility = View.VISIBLE
                // Values are trimmed, so surrounding spaces typed by the user are not sent.
                ExternalSubscriptionValidator.validate(val1EditText?.text.toString().trim(),
                        val2EditText?.text.toString().trim(), val3EditText?.text.toString().trim()) {
                    progressBar?.visibility = View.INVISIBLE
                    button.isEnabled = true
                    // The callback string is compared without regard to case, so "SUCCESS" also
                    // counts, and any other string is shown to the user as the toast text.
                    if (it.equals("success", true)){
                        Toast.makeText(this.context, R.string.print_validation_success, Toast.LENGTH_SHORT).show()
                        AutoDownloader.check()
                    } else {
                        Toast.makeText(this.context, it, Toast.LENGTH_SHORT).show()
                    }
                    // Called after both outcomes, so the host must check the validation state
                    // itself.
                    listener?.onChanged()
                }
            } else {
                // No callback will come for rejected input, so the button has to be re-enabled
                // here.
                button.isEnabled = true
            }
        }
    }

    /**
     * Same setup as the single-argument constructor, for inflation from XML.
     */
    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet) {
        inflate(this.context, R.layout.layout_print_validation_shell, this)
        val progressBar: ProgressBar? = findViewById(R.id.printValidationProgressBar)
        val val1EditText: TextInputEditText? = findViewById(R.id.printValidationVal1)
        val val2EditText: TextInputEditText? = findViewById(R.id.printValidationVal2)
        val val3EditText: TextInputEditText? = findViewById(R.id.printValidationVal3)
        val1EditText?.setText(StorefrontPrefs.printValidationValue1)
        val2EditText?.setText(StorefrontPrefs.printValidationValue2)
        val3EditText?.setText(StorefrontPrefs.printValidationValue3)
        findViewById<Button>(R.id.printValidationInfoButton)?.setOnClickListener { listener?.onInfoButton() }
        findViewById<Button>(R.id.printValidationLoginButton)?.setOnClickListener { button ->
            button.isEnabled = false
            if (validateInput(val1EditText, val2EditText, val3EditText)) {
                progressBar?.visibility = View.VISIBLE
                ExternalSubscriptionValidator.validate(val1EditText?.text.toString().trim(),
                        val2EditText?.text.toString().trim(), val3EditText?.text.toString().trim()) {
                    progressBar?.visibility = View.INVISIBLE
                    button.isEnabled = true
                    if (it.equals("success", true)){
                        Toast.makeText(this.context, R.string.print_validation_success, Toast.LENGTH_SHORT).show()
                        AutoDownloader.check()
                    } else {
                        Toast.makeText(this.context, it, Toast.LENGTH_SHORT).show()
                    }
                    listener?.onChanged()
                }
            } else {
                button.isEnabled = true
            }
        }
    }

    /**
     * Same setup as the single-argument constructor, with a default style attribute.
     */
    constructor(context: Context?, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        inflate(this.context, R.layout.layout_print_validation_shell, this)
        val progressBar: ProgressBar? = findViewById(R.id.printValidationProgressBar)
        val val1EditText: TextInputEditText? = findViewById(R.id.printValidationVal1)
        val val2EditText: TextInputEditText? = findViewById(R.id.printValidationVal2)
        val val3EditText: TextInputEditText? = findViewById(R.id.printValidationVal3)
        val1EditText?.setText(StorefrontPrefs.printValidationValue1)
        val2EditText?.setText(StorefrontPrefs.printValidationValue2)
        val3EditText?.setText(StorefrontPrefs.printValidationValue3)
        findViewById<Button>(R.id.printValidationInfoButton)?.setOnClickListener { listener?.onInfoButton() }
        findViewById<Button>(R.id.printValidationLoginButton)?.setOnClickListener { button ->
            button.isEnabled = false
            if (validateInput(val1EditText, val2EditText, val3EditText)) {
                progressBar?.visibility = View.VISIBLE
                ExternalSubscriptionValidator.validate(val1EditText?.text.toString().trim(),
                        val2EditText?.text.toString().trim(), val3EditText?.text.toString().trim()) {
                    progressBar?.visibility = View.INVISIBLE
                    button.isEnabled = true
                    if (it.equals("success", true)){
                        Toast.makeText(this.context, R.string.print_validation_success, Toast.LENGTH_SHORT).show()
                        AutoDownloader.check()
                    } else {
                        Toast.makeText(this.context, it, Toast.LENGTH_SHORT).show()
                    }
                    listener?.onChanged()
                }
            } else {
                button.isEnabled = true
            }
        }
    }

    /**
     * Property initializers run before the secondary constructor bodies, so this null is in place
     * before any click handler is set up.
     */
    private var listener: PrintValidationListener? = null

    /**
     * Holds one listener, and a later call replaces the earlier one.
     */
    fun setOnPrintValidationListener(listenerPrint: PrintValidationListener){
        this.listener = listenerPrint
    }

    /**
     * Checks fields in the order given and returns false at the first blank one, so with val1
     * filled and val2 holding only spaces, val2 gets the required error and val3 is not checked.
     * Null entries are skipped, so they never fail the check.
     */
    private fun validateInput(vararg editTexts: TextInputEditText?): Boolean {
        for (editText in editTexts) {
            if (editText != null && editText.text.toString().isBlank()) {
                editText.error = context.getString(R.string.required)
                return false
            }
        }
        return true
    }
}
