/*
 * Callbacks an ad caller receives when content loads and when it closes.
 */
package com.brivoto.vpn.ads

interface OnAdLoadListener {
    fun onLoaded();
    fun onClosed();
}
