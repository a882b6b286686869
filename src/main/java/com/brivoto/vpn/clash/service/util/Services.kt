package com.brivoto.vpn.clash.service.util

import android.content.Context
import android.content.Intent
import com.brivoto.vpn.clash.service.ClashVpnService

/**
 * Starts the VPN service. VPN consent must already be granted (VpnService.prepare).
 */
fun startClashServiceNew(context: Context) {
    context.startService(Intent(context, ClashVpnService::class.java))
}
