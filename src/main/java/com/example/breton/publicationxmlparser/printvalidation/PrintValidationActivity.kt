/*
 * Puts a PrintValidationView on screen as the whole content and acts as its listener, closing the
 * screen when validation succeeds or when the home button is pressed.
 */
package com.example.breton.publicationxmlparser.printvalidation

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

class PrintValidationActivity: AppCompatActivity(), PrintValidationListener{

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val validationView = PrintValidationView(this)
        validationView.setOnPrintValidationListener(this)
        setContentView(validationView)
    }

    /**
     * The home (up) item closes the screen, and every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when(item?.itemId){
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onInfoButton() {
    }

    override fun onChanged() {
        // onChanged arrives after every attempt, so a failed validation leaves the screen open and
        // only a validated state closes it.
        if (ExternalSubscriptionValidator.isValidated) finish()
    }

}
