/*
 * Global settings; every property is nullable, so any may be absent.
 */
package com.brivoto.vpn.repo.model

data class GlobalConfig(
    val changePasswordUrl: String?,
    val domain: List<String>?,
    val inviteRegisterGift: InviteRegisterGift?,
    val inviteUrl: String?,
    val purchaseUrl: String?,
)
