/*
 * Holds the two image and text view pairs of a page picker row, looked up once when the holder is
 * created, so binding code can set them without searching the row's views again.
 */
package com.example.breton.publicationxmlparser.viewer.pagepicker

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.example.breton.publicationxmlparser.R

class PagePickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var leftImageView: ImageView = itemView.findViewById(R.id.leftImage)
    var rightImageView: ImageView = itemView.findViewById(R.id.rightImage)
    var leftTextView: TextView = itemView.findViewById<TextView>(R.id.leftText)
    var rightTextView: TextView= itemView.findViewById<TextView>(R.id.rightText)
}
