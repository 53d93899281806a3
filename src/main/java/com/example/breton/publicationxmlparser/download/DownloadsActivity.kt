/*
 * Shows the downloads screen with a toolbar whose up button, drawn as a white close icon, returns
 * to MainActivity, and opens a publication's detail screen when a publication is selected through
 * OnPublicationSelectedListener.
 */
package com.example.breton.publicationxmlparser.download

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import com.example.breton.publicationxmlparser.MainActivity
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.pubdetail.PubDetailActivity
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity

class DownloadsActivity: AppCompatActivity(), OnPublicationSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_downloads)

        findViewById<Toolbar>(R.id.downloadsToolbar).title = getString(R.string.downloads)
        setSupportActionBar(findViewById<Toolbar>(R.id.downloadsToolbar))

        val drawable = ContextCompat.getDrawable(this, R.drawable.icon_close_white)
        // The close icon is tinted white before it is set as the up indicator.
        DrawableCompat.setTint(drawable, Color.WHITE)
        supportActionBar?.setHomeAsUpIndicator(drawable)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // navigateUpTo finishes this activity and, if MainActivity is already in the task,
                // returns to that instance rather than stacking a new one.
                navigateUpTo(Intent(this, MainActivity::class.java))
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPublicationSelected(publication: MiradoEntity) {
        val showPub = Intent(this, PubDetailActivity::class.java)
                .putExtra("pub", publication.id)
        startActivity(showPub)
    }

}
