/*
 * Supplies the onboarding pages to the ViewPager2, each inflated from its own layout. The value
 * stored at each position in guides is also used as the view type, so onCreateViewHolder chooses
 * item_guide_0, item_guide_1 or item_guide_2 by that value, and any other value falls back to
 * item_guide_0. bindData has an empty body, so each page shows only what its layout inflates.
 */
package com.brivoto.vpn.ui.guide

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivoto.vpn.R

class GuideViewPagerAdapter : RecyclerView.Adapter<GuideViewPagerAdapter.PagerViewHolder>() {

    /**
     * Sets both the page count and each page's layout; for example, arrayOf(2, 0) would show
     * item_guide_2 and then item_guide_0.
     */
    var guides = arrayOf(0, 1, 2)

    override fun getItemCount() = guides.size

    override fun getItemViewType(position: Int) = guides[position]

    override fun onBindViewHolder(holder: PagerViewHolder, position: Int) {
        holder.bindData(guides[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerViewHolder {
        val view = when (viewType) {
            0 -> {
                LayoutInflater.from(parent.context).inflate(R.layout.item_guide_0, parent, false)
            }
            1 -> {
                LayoutInflater.from(parent.context).inflate(R.layout.item_guide_1, parent, false)
            }
            2 -> {
                LayoutInflater.from(parent.context).inflate(R.layout.item_guide_2, parent, false)
            }
            else -> {
                LayoutInflater.from(parent.context).inflate(R.layout.item_guide_0, parent, false)
            }
        }
        return PagerViewHolder(view)
    }

    class PagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(item: Int) {}
    }
}
