/*
 * Holds app-wide helpers and timestamps tied to one context; the channel manager is built at
 * construction, while the two countdown managers are created on first access.
 */
package com.brivoto.vpn.cache

import android.content.Context

import com.brivoto.vpn.manager.ChannelManager
import com.brivoto.vpn.manager.CommonCountDownManager

class AppCache(val context: Context) {
    val channelManager: ChannelManager = ChannelManager(this.context)
    val commonCountDownManager: CommonCountDownManager by lazy { CommonCountDownManager() }
    /**
     * A separate instance from commonCountDownManager, so the reset-email countdown runs
     * independently of the other one.
     */
    val sendResetEmailCountDownManager: CommonCountDownManager by lazy {
        CommonCountDownManager()
    }

    /**
     * Both timestamps start at 0 until a caller records a send time.
     */
    var sendResetEmailOldTime = 0L
    var sendVerifyEmailOldTime = 0L
}
