/*
 * User account data with role checks and expiry tests.
 */
package com.brivoto.vpn.repo.model

import com.brivoto.vpn.App
import java.util.Calendar

fun isExpired(): Boolean {
    // expiredAt is stored in seconds; multiplying by 1000L compares it in milliseconds.
    return Calendar.getInstance().timeInMillis > App.app.appPreferences.expiredAt * 1000L
}

data class UserInfo(
    @JvmField val time: Time?,
    val email: String,
    val emailChecked: Boolean,
    val number: Int,
    val role: String,
) {
    /**
     * A null time counts as expired.
     */
    val isExpired get() = time?.isExpired ?: true

    val isNormal get() = role == "NORMAL"

    val isNewer get() = role == "NEWER"

    val isTrier get() = role == "TRIER"
}
