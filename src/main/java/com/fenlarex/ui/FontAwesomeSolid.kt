/*
 * A text view whose typeface is set once, at construction, from the font file
 * font/fa-solid-900.ttf in the app's assets.
 */
package com.fenlarex.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class FontAwesomeSolid(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    init {
        loadIconFont()
    }

    private fun loadIconFont() {
        typeface = Typeface.createFromAsset(context.assets, "font/fa-solid-900.ttf")
    }
}
