/*
 * Turns channel groups from the local database or the remote API into the flat channel list, and
 * writes each non-empty group set back to the database. Both public methods go through
 * parseChannelGroupToChannel. It replaces the stored groups, adds a global smart-connect entry,
 * then flattens the groups with a smart entry ahead of each group's channels.
 */
package com.brivoto.vpn.repo

import android.annotation.SuppressLint
import com.google.gson.Gson
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.manager.ChannelManager
import com.brivoto.vpn.network.ApiFactory
import com.brivoto.vpn.repo.model.Channel
import com.brivoto.vpn.repo.model.ChannelGroup
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.repo.resource.mapResource
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

class ChannelRepository(
    private val apis: ApiService = ApiFactory.getApiService(),
    private val gson: Gson = Gson(),
) {

    fun getChannelsFromLocal(): Flowable<Resource<List<Channel>>> {
        // The database query runs when this method is called, not on subscription. On subscription
        // only the parsing and the re-save of the same groups happen.
        val channelGroups = App.app.brivoToDB.channelGroupDao().getAllChannelGroups()
        return Flowable.create({ emitter ->
            val data = parseChannelGroupToChannel(channelGroups)
            emitter.onNext(Resource.success(data))
            emitter.onComplete()
        }, BackpressureStrategy.MISSING)
    }

    @SuppressLint("CheckResult")
    fun getChannelsFromRemote(): Flowable<Resource<List<Channel>>> {
        return apis.getChannels().mapResource(gson)
            .map {
                if (it.data == null) {
                    it.copy(data = parseChannelGroupToChannel(emptyList()))
                } else {
                    it.copy(data = parseChannelGroupToChannel(it.data!!))
                }
            }
    }

    private fun parseChannelGroupToChannel(channelGroups: List<ChannelGroup>): List<Channel> {

        // An empty input returns before any database write, so stored groups are kept and no
        // smart-connect entry is added.
        if (channelGroups.isEmpty()) {
            return emptyList()
        }

        saveAndUpdateChannelGroupsToDB(channelGroups)


        val chList = emptyList<Channel>().toMutableList()

        /**
         * internal auto connect
         * */
        chList.add(
            Channel(
                "auto",
                -2,
                App.app.getString(R.string.smart_connect),
                emptyList(),
                App.app.getString(R.string.smart_connect_global),
                0,
                free = true
            )
        )



        channelGroups.forEach { group ->
            val rows = group.channels.map { channel ->
                channel.groupName = group.groupName
                // Setting the group fields changes the channel objects inside the input groups
                // themselves.
                channel.groupId = group.groupId
                channel.groupIcon = group.groupIcon
                channel
            }.toMutableList()

            // Per-group smart entry placed ahead of the group's channels
            rows.firstOrNull()?.let {
                val smart = it.copy()
                // Smart entries get a negative id from their group: groupId 3 gives 3 * -1 - 2 =
                // -5.
                smart.id = smart.groupId.times(-1).minus(2)
                smart.smartChannel = true
                rows.add(0, smart)
            }

            // This runs after the smart entry is prepended, so that entry is marked free as well.
            if (group.groupId == ChannelManager.FREE_GROUP_ID) {
                rows.forEach {
                    it.free = true
                }
            }

            chList.addAll(rows)
        }

        return chList
    }

    private fun saveAndUpdateChannelGroupsToDB(channelGroups: List<ChannelGroup>) {
        // Every stored group is deleted before the given ones are inserted, so the table ends up
        // holding exactly this set.
        App.app.brivoToDB.channelGroupDao().deleteAll()
        App.app.brivoToDB.channelGroupDao().insert(channelGroups)
    }
}
