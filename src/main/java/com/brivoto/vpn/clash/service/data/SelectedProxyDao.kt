package com.brivoto.vpn.clash.service.data

/**
 * Per-profile proxy selections, implemented by SelectedProxyDao_Impl.
 */
interface SelectedProxyDao {
    suspend fun setSelectedForProfile(selectedProxyEntity: SelectedProxyEntity)

    suspend fun removeSelectedForProfile(id: Long, selected: List<String>)

    suspend fun querySelectedForProfile(profileId: Long): List<SelectedProxyEntity>
}
