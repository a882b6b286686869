package com.brivoto.vpn.clash.service.data

/**
 * A row of the selected_proxies table: the proxy chosen in one group of a profile.
 */
data class SelectedProxyEntity(
    val profileId: Long,
    val proxy: String?,
    val selected: String?
)
