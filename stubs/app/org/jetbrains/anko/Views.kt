// Stand-in for Anko (org.jetbrains.anko), which no registry here serves: view helpers for
// dimensions, colours and text, with only the members this app calls.
package org.jetbrains.anko

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

fun View.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

// Float in, Float out: the caller passes the result to SwitchButton.setThumbMargin(Float, ...).
fun View.dip(value: Float): Float = value * resources.displayMetrics.density

/** Write-only: sets the background to the colour of the given colour resource. */
var View.backgroundColorResource: Int
    get() = throw UnsupportedOperationException("backgroundColorResource has no getter")
    set(colorId) = setBackgroundColor(ContextCompat.getColor(context, colorId))

/** Write-only: sets the text colour to the colour of the given colour resource. */
var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("textColorResource has no getter")
    set(colorId) = setTextColor(ContextCompat.getColor(context, colorId))

/** The text colour as a colour value (not a resource id). */
var TextView.textColor: Int
    get() = currentTextColor
    set(color) = setTextColor(color)

fun TextView.setTextResource(textId: Int) = setText(textId)
