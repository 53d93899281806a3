/*
 * Shows the details of the validated print subscriber: username, subscription start and end dates,
 * and the time left before the end date. Each of the three constructors runs the same steps. Each
 * inflates the layout and, only when BuildConfig.PV_SHOW_LOGOUT is set, wires a logout button that
 * clears the validation and notifies the listener. If ExternalSubscriptionValidator has a
 * validated user, it fills the text fields. The remaining time is measured against
 * PubstoreRepository.latestServerDate(). The listener is read only inside the logout click, so it
 * can be set after construction.
 */
package com.example.breton.publicationxmlparser.printvalidation

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository

import kotlin.math.roundToInt

class PrintValidatedView: ScrollView {

    /**
     * Stays null until setOnValidationChangeListener is called, and a logout tap with no listener
     * still invalidates but notifies no one.
     */
    private var listenerPrint: PrintValidationListener?= null

    constructor(context: Context): super(context){
        inflate(this.context, R.layout.print_validated_layout, this)
        // Without this flag the logout button has no click handler at all.
        if (BuildConfig.PV_SHOW_LOGOUT) {
            findViewById<Button>(R.id.printValidationLogoutButton).setOnClickListener {
                ExternalSubscriptionValidator.invalidate()
                listenerPrint?.onChanged()
            }
        }
        // With no validated user the constructor stops here, and the four text views keep whatever
        // the layout gives them.
        val user = ExternalSubscriptionValidator.validatedUser ?: return
        findViewById<TextView>(R.id.printValidatedUsername)?.text = user.username
        findViewById<TextView>(R.id.printValidatedStartDate)?.text = user.subscriptionStart.toString()
        findViewById<TextView>(R.id.printValidatedEndDate)?.text = user.subscriptionEnd.toString()
        val latestServerDate = PubstoreRepository.latestServerDate()
        // Difference in milliseconds between the subscription end and the server date, so a
        // subscription ending 90,061,000 ms after that date gives 90,061,000.
        val timeOfEndOfSubscription = user.subscriptionEnd.time - latestServerDate.time
        // Only a strictly positive difference is converted to seconds and formatted, and zero or a
        // past end date shows the expired string.
        findViewById<TextView>(R.id.printValidatedRemainingTime)?.text =
            if (timeOfEndOfSubscription > 0) secondsToString(timeOfEndOfSubscription / 1000) else this.context.getString(R.string.expired)
    }

    /**
     * Same steps as the single-argument constructor, for inflation from XML.
     */
    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet){
        inflate(this.context, R.layout.print_validated_layout, this)
        if (BuildConfig.PV_SHOW_LOGOUT) {
            findViewById<Button>(R.id.printValidationLogoutButton).setOnClickListener {
                ExternalSubscriptionValidator.invalidate()
                listenerPrint?.onChanged()
            }
        }
        val user = ExternalSubscriptionValidator.validatedUser ?: return
        findViewById<TextView>(R.id.printValidatedUsername)?.text = user.username
        findViewById<TextView>(R.id.printValidatedStartDate)?.text = user.subscriptionStart.toString()
        findViewById<TextView>(R.id.printValidatedEndDate)?.text = user.subscriptionEnd.toString()
        val latestServerDate = PubstoreRepository.latestServerDate()
        val timeOfEndOfSubscription = user.subscriptionEnd.time - latestServerDate.time
        findViewById<TextView>(R.id.printValidatedRemainingTime)?.text =
            if (timeOfEndOfSubscription > 0) secondsToString(timeOfEndOfSubscription / 1000) else this.context.getString(R.string.expired)
    }

    /**
     * Same steps as the single-argument constructor, with a default style attribute.
     */
    constructor(context: Context?, attributeSet: AttributeSet?, defStyleAttr: Int): super(context, attributeSet, defStyleAttr){
        inflate(this.context, R.layout.print_validated_layout, this)
        if (BuildConfig.PV_SHOW_LOGOUT) {
            findViewById<Button>(R.id.printValidationLogoutButton).setOnClickListener {
                ExternalSubscriptionValidator.invalidate()
                listenerPrint?.onChanged()
            }
        }
        val user = ExternalSubscriptionValidator.validatedUser ?: return
        findViewById<TextView>(R.id.printValidatedUsername)?.text = user.username
        findViewById<TextView>(R.id.printValidatedStartDate)?.text = user.subscriptionStart.toString()
        findViewById<TextView>(R.id.printValidatedEndDate)?.text = user.subscriptionEnd.toString()
        val latestServerDate = PubstoreRepository.latestServerDate()
        val timeOfEndOfSubscription = user.subscriptionEnd.time - latestServerDate.time
        findViewById<TextView>(R.id.printValidatedRemainingTime)?.text =
            if (timeOfEndOfSubscription > 0) secondsToString(timeOfEndOfSubscription / 1000) else this.context.getString(R.string.expired)
    }

    /**
     * Holds one listener, and a later call replaces the earlier one.
     */
    fun setOnValidationChangeListener(listenerPrint: PrintValidationListener){
        this.listenerPrint = listenerPrint
    }

    // Despite its name, the argument is a number of seconds
    private fun secondsToString(milliseconds: Long): String{
        // Long division already truncates, so for 90,061 seconds days is 1 and 3,661 seconds are
        // left.
        val days = (milliseconds / 86400).toFloat().roundToInt()
        var seconds = milliseconds - (86400 * days)
        // Continuing the example, 3,661 gives 1 hour and leaves 61 seconds, which then give 1
        // minute.
        val hours = (seconds / 3600).toFloat().roundToInt()
        seconds -= (hours * 60 * 60)
        val minutes = (seconds / 60).toFloat().roundToInt()
        // Seconds below a whole minute are dropped, so 90,061 seconds reads "1 days,  1 hours, 1
        // minutes".
        return "$days days,  $hours hours, $minutes minutes"
    }
}
