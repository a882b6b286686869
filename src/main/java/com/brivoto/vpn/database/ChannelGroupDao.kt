/*
 * Room access to the channelgroup table: bulk insert that replaces rows with a clashing key, read
 * every row, and delete all, returning the removed count.
 */
package com.brivoto.vpn.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.brivoto.vpn.repo.model.ChannelGroup

@Dao
interface ChannelGroupDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(channelGroups: List<ChannelGroup>)

    @Query("SELECT * from channelgroup")
    fun getAllChannelGroups(): List<ChannelGroup>

    @Query("DELETE FROM channelgroup")
    fun deleteAll() : Int
}
