package com.brivoto.vpn.repo.model

import android.content.Context
import com.brivoto.vpn.R

/**
 * One server. The group fields are filled from its ChannelGroup by ChannelRepository; a smart
 * entry connects by group instead of by channel, and id -2 is the global smart entry.
 */
data class Channel(
    val countryFlag: String,
    var id: Int,
    val name: String,
    val tags: List<String>,
    var groupName: String,
    var groupId: Int,
    var free: Boolean = false,
    var groupIcon: String = "",
    var smartChannel: Boolean = false,
) {
    val isFree get() = free

    val isSmartChannel get() = smartChannel || isGlobalSmartChannel()

    fun isGlobalSmartChannel() = id == -2

    fun getTitleChannelName() = name

    fun getTagChannelName() = tags.joinToString(" ")

    fun getSignalFlag() = R.drawable.ic_signal

    fun getFullSmartGroupName(context: Context): String =
        if (isGlobalSmartChannel()) groupName
        else "${context.getString(R.string.smart_connect)} - $groupName"

    fun getChannelName(context: Context): String =
        if (isSmartChannel) getFullSmartGroupName(context) else "$groupName - $name"
}
