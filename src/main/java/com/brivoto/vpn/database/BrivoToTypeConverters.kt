/*
 * Converts Channel and ChannelGroup objects and lists to and from JSON text with Gson so Room can
 * keep them in single text columns. Each converter builds a fresh Gson per call, so no state is
 * shared between calls. Null input gives null, except in the two list readers, which return an
 * empty list for null or empty text.
 */
package com.brivoto.vpn.database

import androidx.room.TypeConverter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brivoto.vpn.repo.model.Channel
import com.brivoto.vpn.repo.model.ChannelGroup

import kotlin.jvm.JvmStatic

object BrivoToTypeConverters {

    @TypeConverter
    @JvmStatic
    fun stringToChannelGroupList(strings: String?): List<ChannelGroup> {
        if (strings == null || strings.isEmpty()) {
            return emptyList()
        }
        // The anonymous TypeToken subclass keeps the ArrayList<ChannelGroup> element type at
        // runtime; without it Gson would fill the list with generic maps instead of ChannelGroup
        // objects.
        return Gson().fromJson(strings, object : TypeToken<ArrayList<ChannelGroup>>() {
        }.type)
    }

    @TypeConverter
    @JvmStatic
    fun stringToChannelList(strings: String?): List<Channel> {
        if (strings == null || strings.isEmpty()) {
            return emptyList()
        }
        return Gson().fromJson(strings, object : TypeToken<ArrayList<Channel>>() {
        }.type)
    }

    @TypeConverter
    @JvmStatic
    fun channelToString(channel: Channel?): String? {
        return if (channel != null) {
            Gson().toJson(channel)
        } else {
            null
        }
    }

    @TypeConverter
    @JvmStatic
    fun channelListToString(list: List<Channel>?): String? {
        return if (list != null) {
            Gson().toJson(list)
        } else {
            null
        }
    }

    @TypeConverter
    @JvmStatic
    fun channelGroupToString(channelGroup: ChannelGroup?): String? {
        return if (channelGroup != null) {
            Gson().toJson(channelGroup)
        } else {
            null
        }
    }

    @TypeConverter
    @JvmStatic
    fun channelGroupListToString(list: List<ChannelGroup>?): String? {
        return if (list != null) {
            Gson().toJson(list)
        } else {
            null
        }
    }

    @TypeConverter
    @JvmStatic
    fun stringToChannel(strings: String?): Channel? {
        // Only null is special-cased here; unlike the list readers, an empty string still goes to
        // Gson.
        return if (strings != null) {
            Gson().fromJson(strings, Channel::class.java)
        } else {
            null
        }
    }

    @TypeConverter
    @JvmStatic
    fun stringToChannelGroup(strings: String?): ChannelGroup? {
        return if (strings != null) {
            Gson().fromJson(strings, ChannelGroup::class.java)
        } else {
            null
        }
    }

}
