/*
 * Pairs an interstitial ad of any type with a flag telling whether it is open.
 */
package com.brivoto.vpn.ads

class IntersitialAdState<T> {
    var interstitialAd: T? = null;
    var isOpened: Boolean = false

    constructor(interstitialAd: T?, isOpened: Boolean) {
        this.interstitialAd = interstitialAd;
        this.isOpened = isOpened;
    }
}
