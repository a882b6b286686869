/*
 * Feeds home-screen banners to a RecyclerView pager. setBanners replaces the list, and
 * onCreateViewHolder inflates item_banner for each page. onBindViewHolder has the holder load the
 * banner image and, when the banner has a url, attaches a throttled tap that opens WebActivity
 * with the banner's title and url.
 */
package com.brivoto.vpn.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brivoto.vpn.R
import com.brivoto.vpn.image.ImageLoader
import com.brivoto.vpn.repo.model.Banner
import com.brivoto.vpn.ui.web.WebActivity
import com.brivoto.vpn.util.throttleClicks
import org.jetbrains.anko.startActivity

class ViewPagerAdapter(val homeActivity: HomeActivity) : RecyclerView.Adapter<ViewPagerAdapter.PagerViewHolder>() {

    /**
     * setBanners copies the given banners into this list, so later changes to the caller's list do
     * not reach the pager.
     */
    var bannerList = mutableListOf<Banner>()
    override fun getItemCount(): Int {
        return bannerList.size
    }

    fun setBanners(banners: List<Banner>) {
        bannerList.clear()
        bannerList.addAll(banners)
    }

    override fun onBindViewHolder(holder: PagerViewHolder, position: Int) {
        holder.bindData(bannerList[position])
        val banner = bannerList[position]
        // A banner without url gets its image and no click listener, not even the one a recycled
        // page kept from the banner it showed before.
        val url = banner.url ?: return holder.itemView.setOnClickListener(null)
        // The lambda captures this bind's banner and url, so a tap opens the page of the banner
        // this view shows now.
        holder.itemView.throttleClicks {
            homeActivity.startActivity<WebActivity>(WebActivity.TITLE to banner.title, WebActivity.CONTENT_URL to url)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerViewHolder {
        return PagerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false))
    }

    class PagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        fun bindData(banner: Banner) {
            // Only the IMAGE type is handled here, passing banner.content and a transparent
            // drawable to ImageLoader; any other type loads nothing and leaves the ImageView as
            // the recycled holder had it.
            when (banner.type) {
                Banner.Type.IMAGE -> {
                    ImageLoader.loadImageFromUrl(
                        ivImage, banner.content, ivImage.resources.getDrawable(
                            android.R.color.transparent
                        )
                    )
                }
            }
        }
    }
}
