package com.brivoto.vpn.repo.model

import com.brivoto.vpn.App
import java.util.Calendar

fun isExpired(): Boolean {
    // expiredAt is in seconds, so it is scaled to milliseconds before comparing with the current
    // clock.
    return Calendar.getInstance().timeInMillis > App.app.appPreferences.expiredAt * 1000L
}
