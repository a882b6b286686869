/*
 * Pairs the invitee's and inviter's gifts, each a timeNum with timeUnit.
 */
package com.brivoto.vpn.repo.model

data class InviteRegisterGift(
    val invitee: Invitee,
    val inviter: Inviter
)
