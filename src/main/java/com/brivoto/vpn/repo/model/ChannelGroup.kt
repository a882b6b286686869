package com.brivoto.vpn.repo.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.brivoto.vpn.database.BrivoToTypeConverters

/**
 * Room table channelgroup: one server group with its channels, stored as JSON by the converters.
 */
@Entity
@TypeConverters(BrivoToTypeConverters::class)
data class ChannelGroup(
    @PrimaryKey
    val groupId: Int,
    val groupName: String,
    val groupIcon: String,
    val channels: List<Channel>
)
