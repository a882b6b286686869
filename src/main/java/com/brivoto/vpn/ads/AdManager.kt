package com.brivoto.vpn.ads

import android.content.Context
import com.brivoto.vpn.App
import com.brivoto.vpn.repo.model.UserInfo

/**
 * Keeps whether ads are shown (only to users whose time has run out) and loads them through the
 * ad provider.
 */
class AdManager(private val ad: Ad = AdMob()) {

    enum class AdContentType { HOME }

    fun checkAndUpdateIsNeedShowAd(userInfo: UserInfo) {
        App.app.appPreferences.isNeedShowAds = userInfo.isExpired
    }

    fun preLoadAd(context: Context) {
        if (App.app.appPreferences.isNeedShowAds) {
            ad.preLoadAd(context, AdContentType.HOME, null)
        }
    }
}
