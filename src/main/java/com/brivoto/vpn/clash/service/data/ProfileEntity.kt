package com.brivoto.vpn.clash.service.data

/**
 * A row of the profiles table, read and written by ProfileDao_Impl. Only one row is meant to be
 * active at a time.
 */
data class ProfileEntity(
    val name: String?,
    val type: Int,
    val uri: String?,
    val source: String?,
    val active: Boolean,
    val interval: Long,
    val id: Long
)
