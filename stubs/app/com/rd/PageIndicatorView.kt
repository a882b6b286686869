// Stand-in for PageIndicatorView (com.rd), which no registry here serves: draws one dot per page
// with the selected one highlighted. Only the members this app calls.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * In this stub attrs reach only View: dot size, spacing and colours are fixed and a selection
 * change redraws at once, whereas the library's view reads its piv_ attributes and can animate the
 * change.
 */
class PageIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val radius = 3 * density
    private val spacing = 8 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var selection = 0

    var count: Int = 0
        set(value) {
            field = value.coerceAtLeast(0)
            if (selection >= field) selection = (field - 1).coerceAtLeast(0)
            requestLayout()
            invalidate()
        }

    fun setSelection(position: Int) {
        if (position < 0 || position >= count || position == selection) return
        selection = position
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dotsWidth = if (count == 0) 0f else count * 2 * radius + (count - 1) * spacing
        val width = paddingLeft + paddingRight + dotsWidth.toInt() + 1
        val height = paddingTop + paddingBottom + (2 * radius).toInt() + 1
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count == 0) return
        // The row of dots is centred in the content area.
        val dotsWidth = count * 2 * radius + (count - 1) * spacing
        val contentWidth = width - paddingLeft - paddingRight
        val startX = paddingLeft + (contentWidth - dotsWidth) / 2 + radius
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            paint.color = if (i == selection) SELECTED_COLOR else UNSELECTED_COLOR
            canvas.drawCircle(startX + i * (2 * radius + spacing), cy, radius, paint)
        }
    }

    private companion object {
        const val SELECTED_COLOR = 0xFFFFFFFF.toInt()
        const val UNSELECTED_COLOR = 0x66FFFFFF
    }
}
