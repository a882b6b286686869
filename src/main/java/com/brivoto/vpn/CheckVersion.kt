package com.brivoto.vpn

import android.content.Context
import com.brivoto.vpn.util.openWebBrowser

object CheckVersion {
    /**
     * Hands the download URL of the new release to the system.
     */
    fun upgrade(downloadUrl: String, context: Context) {
        context.openWebBrowser(downloadUrl)
    }
}
