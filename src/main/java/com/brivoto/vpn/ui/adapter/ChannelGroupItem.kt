/*
 * Binds a collapsible group header row in the channel list and handles its taps. The row starts
 * collapsed, and its itemGroupExtend flag is the one piece of state shared by the bind code, the
 * arrow animation and the divider; each tap on a normal group flips it. A global smart channel row
 * acts as a selectable entry instead: its expand arrow is hidden, its select mark is shown, and a
 * tap hands the channel to ChannelListActivity.dealSelectChannelAndFinish rather than toggling.
 */
package com.brivoto.vpn.ui.adapter

import android.animation.ObjectAnimator
import android.view.View

import androidx.annotation.DrawableRes

import com.angcyo.dsladapter.DslAdapterItem
import com.angcyo.dsladapter.DslViewHolder
import com.brivoto.vpn.R
import com.brivoto.vpn.image.ImageLoader
import com.brivoto.vpn.repo.model.Channel
import com.brivoto.vpn.ui.channel_list.ChannelListActivity

class ChannelGroupItem(val channel: Channel, val activity: ChannelListActivity) : DslAdapterItem() {

    init {
        itemLayoutId = R.layout.item_channel_group_list
        itemIsGroupHead = true
        itemGroupExtend = false
    }

    /**
     * Reads itemGroupExtend before the caller flips it. A collapsed row (false) turns the arrow
     * from 180° to 0°, and an expanded row (true) turns it from 0° to 180°, over 300 ms.
     */
    private fun rotationExpand(itemHolder: DslViewHolder) {
        itemHolder.img(R.id.iv_expand)?.let { view ->
            val animator = ObjectAnimator.ofFloat(
                view,
                "rotation",
                if (itemGroupExtend) 0f else 180f,
                if (itemGroupExtend) 180f else 0f
            )
            animator.end()
            animator.duration = 300
            animator.repeatMode = ObjectAnimator.REVERSE
            animator.start()
        }
    }

    private fun setSelectedIv(itemHolder: DslViewHolder, @DrawableRes resId: Int) {
        itemHolder.img(R.id.iv_select)?.let {
            ImageLoader.loadImageFromResId(it, resId)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the divider's space in the layout whether the group is
     * expanded or collapsed.
     */
    private fun updateDividerVisibility(itemHolder: DslViewHolder) {
        if (itemGroupExtend) {
            itemHolder.view(R.id.channel_group_divider)?.visibility = View.INVISIBLE
        } else {
            itemHolder.view(R.id.channel_group_divider)?.visibility = View.VISIBLE
        }
    }

    override fun onItemBind(itemHolder: DslViewHolder, itemPosition: Int, adapterItem: DslAdapterItem) {
        super.onItemBind(itemHolder, itemPosition, adapterItem)
        // Global smart channels get a name built with the activity as context, and other groups
        // show their groupName as is.
        itemHolder.tv(R.id.tvCircuitName)?.text = if (channel.isGlobalSmartChannel()) {
            channel.getFullSmartGroupName(activity)
        } else {
            channel.groupName
        }

        // Smart groups use a bundled drawable. Other groups load groupIcon from its URL, with the
        // default country flag passed for both fallback drawables.
        itemHolder.img(R.id.countryFlagIv)?.let { iv ->
            if (channel.isGlobalSmartChannel()) {
                ImageLoader.loadImageFromResId(iv, R.drawable.ic_smart_connect, R.drawable.ic_country_default)
            } else {
                ImageLoader.loadImageFromUrl(iv,
                    channel.groupIcon,
                    iv.resources.getDrawable(R.drawable.ic_country_default),
                    iv.resources.getDrawable(R.drawable.ic_country_default))
            }
        }
        updateDividerVisibility(itemHolder)

        itemHolder.img(R.id.iv_expand)?.let { view ->
            view.visibility = if (channel.isGlobalSmartChannel()) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
            // A collapsed row shows the arrow at 180°, the end angle of the collapse animation, and
            // an expanded row at 0°, so a recycled holder keeps no other row's angle.
            view.rotation = if (this.itemGroupExtend) 0f else 180f
        }

        itemHolder.img(R.id.iv_select)?.let { view ->
            view.visibility = if (channel.isGlobalSmartChannel()) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            // Both outcomes set an image explicitly, so a recycled holder never keeps another
            // row's selection mark.
            if (activity.selectedChannelId == channel.id) {
                setSelectedIv(itemHolder, R.drawable.ic_selected)
            } else {
                setSelectedIv(itemHolder, R.drawable.ic_unselected)
            }
        }

        itemHolder.throttleClickItem {
            if (!channel.isGlobalSmartChannel()) {
                // The animation must run before the flag flips, because it picks its direction
                // from the current value. For example, from collapsed the arrow turns 180°→0°, the
                // flag becomes true and the divider is hidden.
                rotationExpand(itemHolder)
                itemGroupExtend = !itemGroupExtend
                updateDividerVisibility(itemHolder)
            } else {
                activity.dealSelectChannelAndFinish(channel)
            }
        }
    }
}
