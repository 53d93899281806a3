/*
 * Hosts the bookshelf screen and does nothing beyond inflating the activity_bookshelf layout when
 * it is created.
 */
package com.example.breton.publicationxmlparser.bookshelf

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.example.breton.publicationxmlparser.R

class BookshelfActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookshelf)
    }
}
