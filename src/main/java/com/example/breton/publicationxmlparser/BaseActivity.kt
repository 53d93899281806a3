/*
 * Reports every pause and resume to AnalyticsManager, so each subclass gets analytics lifecycle
 * calls without extra code.
 */
package com.example.breton.publicationxmlparser

import android.support.v7.app.AppCompatActivity
import com.example.breton.publicationxmlparser.analytics.AnalyticsManager

open class BaseActivity : AppCompatActivity() {


    override fun onPause() {
        super.onPause()
        AnalyticsManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.onResume()
    }
}
