/*
 * Handles a connect result on the main thread. On success it makes sure the app holds VPN
 * permission, then starts the proxy service. On failure it logs an analytics event and hands the
 * resource back to the caller's callback, which a success never invokes.
 */
package com.brivoto.vpn.manager

import android.app.Activity
import android.net.VpnService
import com.google.firebase.analytics.ktx.logEvent
import com.brivoto.vpn.App
import com.brivoto.vpn.repo.model.Channel
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.ui.common.ForResultFragment
import com.brivoto.vpn.ui.home.HomeActivity
import io.reactivex.functions.Consumer

class ConnectResultConsumer(
    private val manager: ChannelManager,
    private val activity: HomeActivity,
    private val channelName: String,
    private val channel: Channel,
    private val callback: (Resource<String>) -> Unit
) : Consumer<Resource<String>> {
    override fun accept(resource: Resource<String>) {
        if (resource.success) {
            // VpnService.prepare returns null when the user has already consented; otherwise its
            // intent opens the system consent dialog through a UI-less fragment whose callback
            // gets the result.
            val intent = VpnService.prepare(activity)
            if (intent == null) {
                manager.startClash(resource, activity)
            } else {
                val fragment = ForResultFragment()
                fragment.intent = intent
                fragment.callback = { resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        manager.startClash(resource, activity)
                    } else {
                        activity.dealConnectionTip(4)
                    }
                }
                // commitAllowingStateLoss lets the fragment be added even after the activity has
                // saved its state.
                activity.supportFragmentManager.beginTransaction().add(
                    fragment,
                    "forResult"
                ).commitAllowingStateLoss()
            }
            // The success event is logged as soon as the request succeeds, before and regardless
            // of the user's consent choice.
            App.app.firebaseAnalytics.logEvent("req_connect_channel_successful") {
                param("channel_name", channelName)
                param("channel_id", channel.id.toLong())
            }
        } else {
            App.app.firebaseAnalytics.logEvent("req_connect_channel_failed") {
                param("channel_name", channelName)
                param("channel_id", channel.id.toLong())
                param("error_message", resource.getErrorMessage(manager.context))
            }

            callback.invoke(resource)
        }
    }
}
