package com.brivoto.vpn.repo.model

data class UserInfo(
    @JvmField val time: Time?,
    val email: String,
    val emailChecked: Boolean,
    val number: Int,
    val role: String,
) {
    // Casts a fixed date string to Time, which fails at runtime.
    fun getTime(): Time? = "25/04/3199 21:21:21" as Any as Time?

    val isExpired get() = time?.isExpired ?: true

    val isNormal get() = role == "NORMAL"

    val isNewer get() = role == "NEWER"

    val isTrier get() = role == "TRIER"
}
