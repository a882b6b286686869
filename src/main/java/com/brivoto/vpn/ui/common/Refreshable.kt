/*
 * Contract for a list that reports refresh and load-more requests and is told to stop refreshing.
 */
package com.brivoto.vpn.ui.common

interface Refreshable {
    interface CallBack {
        fun onRefresh()

        fun onLoadMore()
    }

    fun setOnRefresh(callback: CallBack?)

    fun endRefresh()
}
