/*
 * Binds one selectable channel row in the channel list: its name, tag, signal icon, and a selected
 * or unselected mark chosen by comparing the activity's selectedChannelId with this channel's id.
 * A tap passes the channel to the activity, which handles selection and closing the screen, so the
 * row keeps no state of its own.
 */
package com.brivoto.vpn.ui.adapter

import android.view.View

import androidx.annotation.DrawableRes

import com.angcyo.dsladapter.DslAdapterItem
import com.angcyo.dsladapter.DslViewHolder
import com.brivoto.vpn.R
import com.brivoto.vpn.image.ImageLoader
import com.brivoto.vpn.repo.model.Channel
import com.brivoto.vpn.ui.channel_list.ChannelListActivity

class ChannelListItem(val channel: Channel, val activity: ChannelListActivity) : DslAdapterItem() {

    init {
        itemLayoutId = R.layout.item_channel_list
    }

    private fun setSelectedIv(itemHolder: DslViewHolder, @DrawableRes resId: Int) {
        itemHolder.img(R.id.iv_select)?.let {
            ImageLoader.loadImageFromResId(it, resId)
        }
    }

    override fun onItemBind(itemHolder: DslViewHolder, itemPosition: Int, adapterItem: DslAdapterItem) {
        super.onItemBind(itemHolder, itemPosition, adapterItem)
        // Smart channels show the full smart group name and other channels their title name, while
        // the tag text is bound beneath for both.
        itemHolder.tv(R.id.tvCircuitName)?.text = if (channel.isSmartChannel) {
            channel.getFullSmartGroupName(activity)
        } else {
            channel.getTitleChannelName()
        }

        itemHolder.tv(R.id.tvCircuitTag)?.text = channel.getTagChannelName()

        itemHolder.img(R.id.iv_available)?.let {
            it.visibility = if (channel.isSmartChannel) View.INVISIBLE else View.VISIBLE
            // The signal image is still loaded for smart channels but hidden, and INVISIBLE keeps
            // its space so the row layout does not shift.
            ImageLoader.loadImageFromResId(it, channel.getSignalFlag())
        }

        if (activity.selectedChannelId == channel.id) {
            setSelectedIv(itemHolder, R.drawable.ic_selected)
        } else {
            setSelectedIv(itemHolder, R.drawable.ic_unselected)
        }

        itemHolder.throttleClickItem {
            activity.dealSelectChannelAndFinish(channel)
        }
    }


}
