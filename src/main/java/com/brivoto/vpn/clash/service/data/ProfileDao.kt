package com.brivoto.vpn.clash.service.data

/**
 * Profile storage, implemented by ProfileDao_Impl.
 */
interface ProfileDao {
    suspend fun insert(profileEntity: ProfileEntity): Long

    suspend fun update(profileEntity: ProfileEntity)

    suspend fun remove(id: Long)

    suspend fun setActive(id: Long)

    suspend fun queryAll(): List<ProfileEntity>

    suspend fun queryAllIds(): List<Long>

    suspend fun queryActive(): ProfileEntity?

    suspend fun queryById(id: Long): ProfileEntity?
}
