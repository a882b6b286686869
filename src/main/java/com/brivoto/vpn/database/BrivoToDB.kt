/*
 * Room database with ChannelGroup and Banner tables at schema version 4, giving one DAO per table.
 */
package com.brivoto.vpn.database

import androidx.room.Database
import androidx.room.RoomDatabase

import com.brivoto.vpn.repo.model.Banner
import com.brivoto.vpn.repo.model.ChannelGroup

@Database(entities = [ChannelGroup::class, Banner::class], version = 4)
abstract class BrivoToDB : RoomDatabase(){

    abstract fun channelGroupDao(): ChannelGroupDao

    abstract fun bannerDao(): BannerDao

}
