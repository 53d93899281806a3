/*
 * Opens MainActivity at once and finishes itself, so pressing Back in MainActivity does not come
 * back here.
 */
package com.example.breton.publicationxmlparser

import android.content.Intent
import android.os.Bundle

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        finish()

    }



}
