/*
 * Declares the contract each ad provider fulfils: setting up with an optional success callback,
 * showing dialog, bottom, full-screen and native ads, preloading by content type, and releasing or
 * clearing held ads.
 */
package com.brivoto.vpn.ads

import android.app.Dialog
import android.content.Context
import android.view.View


abstract class Ad {
    abstract fun initialize(context: Context, callback: ((isSuccess: Boolean) -> Unit)? = null);

    abstract fun showDialogAds();

    abstract fun showBottomAds(view: View? = null);

    abstract fun showFullScreenAds(context: Context, adUnit: String, onLoadListener: OnAdLoadListener?)

    abstract fun showNativeFullScreenAds(context: Context, dialog: Dialog)

    /**
     * The listener is nullable, so callers may preload without wanting load or close
     * notifications.
     */
    abstract fun preLoadAd(context: Context, adContentType: AdManager.AdContentType, onAdLoadListener: OnAdLoadListener?);
    abstract fun destroy();
    abstract fun clear();
}
