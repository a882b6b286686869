/*
 * Holds a device count and an expiry instant in epoch seconds, which is multiplied by 1000 before
 * formatting and before the expiry check.
 */
package com.brivoto.vpn.repo.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class Time(val deviceCount: Int, val expiredAt: Long) {
    /**
     * Built fresh on each read and always set to UTC.
     */
    private val format: SimpleDateFormat
        get() = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault())
            .apply { timeZone = TimeZone.getTimeZone("UTC") }

    val formatExpiredTime: String
        get() = format.format(Date(expiredAt * 1000))

    val isExpired: Boolean
        get() = System.currentTimeMillis() > expiredAt * 1000

}
