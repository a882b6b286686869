/*
 * Holds one status snapshot made of three device and account flags plus a Long remaining-time
 * value.
 */
package com.brivoto.vpn.repo.model

data class HeartBeatInfo(
    val isDeviceActive: Boolean,
    val isEnoughDevice: Boolean,
    val isUserExpired: Boolean,
    val remainTime: Long,
)
