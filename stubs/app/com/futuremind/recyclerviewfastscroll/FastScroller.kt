// Stand-in for FutureMind's recyclerviewfastscroll, which no registry here serves: a vertical
// handle that follows the RecyclerView's scroll and, when dragged, scrolls the list and shows the
// adapter's section title in a bubble. Only the members this app calls.
package com.futuremind.recyclerviewfastscroll

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FastScroller(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val density = resources.displayMetrics.density
    private val bubble = TextView(context)
    private val handle = View(context)
    private var recyclerView: RecyclerView? = null
    private var dragging = false

    init {
        orientation = HORIZONTAL
        bubble.setBackgroundColor(0xFF616161.toInt())
        bubble.setTextColor(Color.WHITE)
        bubble.textSize = 24f
        bubble.gravity = Gravity.CENTER
        bubble.minWidth = (48 * density).toInt()
        bubble.minHeight = (48 * density).toInt()
        bubble.visibility = INVISIBLE
        handle.setBackgroundColor(0xFF9E9E9E.toInt())
        addView(bubble, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(handle, LayoutParams((6 * density).toInt(), (40 * density).toInt()))
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (!dragging) moveHandle(scrollProportion(rv))
            }
        })
    }

    private fun scrollProportion(rv: RecyclerView): Float {
        val range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent()
        return if (range <= 0) 0f else rv.computeVerticalScrollOffset().toFloat() / range
    }

    /** Places the handle (and the bubble beside it) at [proportion] of the scroller's height. */
    private fun moveHandle(proportion: Float) {
        val y = proportion.coerceIn(0f, 1f) * (height - handle.height).coerceAtLeast(0)
        handle.translationY = y
        bubble.translationY = (y + handle.height - bubble.height).coerceAtLeast(0f)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (recyclerView == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only touches on the handle's column start a drag; the rest reach views below.
                if (event.x < handle.left) return false
                dragging = true
                scrollToTouch(event.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) scrollToTouch(event.y)
                return dragging
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                bubble.visibility = INVISIBLE
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun scrollToTouch(y: Float) {
        val rv = recyclerView ?: return
        val adapter = rv.adapter ?: return
        val count = adapter.itemCount
        if (count == 0 || height == 0) return
        val proportion = (y / height).coerceIn(0f, 1f)
        moveHandle(proportion)
        val position = (proportion * count).toInt().coerceAtMost(count - 1)
        val layoutManager = rv.layoutManager
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPositionWithOffset(position, 0)
        } else {
            rv.scrollToPosition(position)
        }
        if (adapter is SectionTitleProvider) {
            bubble.text = adapter.getSectionTitle(position)
            bubble.visibility = VISIBLE
        }
    }
}
