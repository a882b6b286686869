/*
 * Inviter's gift amount, shaped the same as Invitee: timeNum of timeUnit.
 */
package com.brivoto.vpn.repo.model

data class Inviter(
    val timeNum: Int,
    val timeUnit: String
)
