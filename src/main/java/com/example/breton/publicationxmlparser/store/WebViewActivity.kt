/*
 * Hosts a web view fragment under a toolbar whose up button shows a white close icon. The layout
 * and toolbar are set up first. The fragment for the intent's "url" extra is then added, but only
 * on a fresh start.
 */
package com.example.breton.publicationxmlparser.store

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.example.breton.publicationxmlparser.BaseActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.WebViewFragment

class WebViewActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        setSupportActionBar(findViewById<Toolbar>(R.id.webViewActivityToolbar))

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }

        val upArrow: Drawable? =   ContextCompat.getDrawable(this, R.drawable.icon_close_white)
        DrawableCompat.setTint(upArrow, Color.WHITE)
        // Home アイコン
        val actionBar = supportActionBar
        actionBar?.setHomeAsUpIndicator(upArrow)

        // A recreated activity gets its web view fragment back from the saved state.
        if (savedInstanceState != null) return
        val transaction = supportFragmentManager.beginTransaction()

        // The fragment is tagged "wvf", so it can be looked up by that tag in the fragment
        // manager.
        transaction.add(R.id.wvActivityContainer, WebViewFragment.newInstance(intent.getStringExtra("url")), "wvf")
        transaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up is routed to back handling, so the close icon behaves the same as the back
                // button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
