/*
 * Turns the cached channel list into grouped adapter items for ChannelListActivity and refreshes
 * that cache from the remote repository. buildDslListItems reads the channels held by the app-wide
 * channel manager. flushChannel overwrites those channels on a non-empty successful response and
 * then asks the activity to rebuild, so the list is drawn from the cache rather than from the
 * response. Each request and each outcome is logged to Firebase Analytics.
 */
package com.brivoto.vpn.ui.channel_list

import android.annotation.SuppressLint
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.angcyo.dsladapter.DslAdapterItem
import com.google.firebase.analytics.ktx.logEvent
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.repo.ChannelRepository
import com.brivoto.vpn.ui.adapter.ChannelGroupItem
import com.brivoto.vpn.ui.adapter.ChannelListItem
import org.koin.android.ext.android.inject

class ChannelListVM(val activity: ChannelListActivity) {
    private val channelRepository: ChannelRepository by activity.inject()

    /**
     * Example: for channels A, B(g1), C(g1), D(g2), this yields header(A), header(B), item(B),
     * item(C), header(D), item(D), with A getting no list row of its own.
     */
    fun buildDslListItems(): List<DslAdapterItem> {
        val items = mutableListOf<DslAdapterItem>()
        var preGroupName = ""

        var channelGroupItem: ChannelGroupItem? = null

        val channels = App.app.appCache.channelManager.channels
        for (i in 0 until channels.size) {

            val channel = channels[i]

            // The first channel is shown only as a group header
            if (i == 0) {
                items.add(ChannelGroupItem(channel, activity))
            } else {
                // A new header starts whenever a channel's groupName differs from the last
                // header's name, so grouping relies on the channels arriving sorted by group.
                if (preGroupName != channel.groupName) {
                    channelGroupItem = ChannelGroupItem(channel, activity)
                    items.add(channelGroupItem)
                    preGroupName = channel.groupName
                }

                // The header of the group holding the current channel is expanded; clearing the
                // reference afterwards means later channels in that group cannot touch it again.
                // The first channel's id is never checked here.
                if (channel.id == App.app.appCache.channelManager.getCurrentChannelId()) {
                    channelGroupItem?.itemGroupExtend = true
                    channelGroupItem = null
                }

                items.add(ChannelListItem(channel, activity))
            }

        }

        return items
    }

    @SuppressLint("CheckResult")
    fun flushChannel() {
        App.app.firebaseAnalytics.logEvent("req_channel_list") {}

        // Only the success callback is given; the spinner is reset before checking the result.
        channelRepository.getChannelsFromRemote()
            .compose(activity.bind())
            .subscribe {
                activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
                if (it.success) {
                    // An empty list keeps the existing cache and rows and is logged as a failure.
                    if (it.data.isNullOrEmpty().not()) {
                        App.app.appCache.channelManager.channels = it.data!!.toMutableList()

                        activity.loadChannelListFromCache()

                        App.app.firebaseAnalytics.logEvent("req_channel_list_successful") {}
                    } else {
                        App.app.firebaseAnalytics.logEvent("req_channel_list_failed") {
                            param("error_message", "channel list is empty")
                        }
                    }
                } else {
                    // On a failed response the user sees the error message in a toast, and the
                    // same text is logged.
                    Toast.makeText(activity, it.getErrorMessage(activity), Toast.LENGTH_SHORT).show()

                    App.app.firebaseAnalytics.logEvent("req_channel_list_failed") {
                        param("error_message", it.getErrorMessage(activity))
                    }
                }

            }
    }
}
