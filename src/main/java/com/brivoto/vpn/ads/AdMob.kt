/*
 * Provides an ad provider whose every method body is empty, so calls return at once without
 * loading or showing anything.
 */
package com.brivoto.vpn.ads

import android.app.Dialog
import android.content.Context
import android.view.View


class AdMob : Ad() {
    /**
     * The callback is never invoked here, so callers waiting on it get no result.
     */
    override fun initialize(context: Context, callback: ((Boolean) -> Unit)?) {

    }

    override fun showDialogAds() {

    }

    override fun showBottomAds(view: View?) {
    }

    override fun showFullScreenAds(context: Context, adUnit: String, onLoadListener: OnAdLoadListener?) {

    }

    override fun showNativeFullScreenAds(context: Context, dialog: Dialog) {
    }

    override fun preLoadAd(
        context: Context,
        adContentType: AdManager.AdContentType,
        onAdLoadListener: OnAdLoadListener?
    ) {

    }

    override fun destroy() {
    }

    override fun clear() {
    }
}
