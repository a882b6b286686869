/*
 * Calls onLastItem when a list stops scrolling with its last item fully visible, provided the last
 * scroll step moved toward the end.
 */
package com.brivoto.vpn.ui.common

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class SimpleOnScrollListener : RecyclerView.OnScrollListener() {
    private var isSlideToEnd = false

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // The cast fails for any layout manager that is not a LinearLayoutManager.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // scrolling stopped with the last item fully visible
            if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
                if (isSlideToEnd) {
                    onLastItem()
                }
            }
        }
    }

    open fun onLastItem() {}

    /**
     * By default only downward motion counts, so horizontal lists never qualify unless a subclass
     * overrides this.
     */
    open fun isSlideToEnd(dx: Int, dy: Int): Boolean {
        return dy > 0
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        isSlideToEnd = isSlideToEnd(dx, dy)
    }
}
