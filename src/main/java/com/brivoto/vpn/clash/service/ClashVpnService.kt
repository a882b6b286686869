package com.brivoto.vpn.clash.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import clash.core.ClashCore
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.remote.Broadcasts
import com.brivoto.vpn.ui.home.HomeActivity
import com.orhanobut.logger.Logger
import java.net.InetAddress

/**
 * Opens the tunnel and runs the Clash engine with the config built from the saved remote config.
 * Progress goes to HomeActivity as BROADCAST_CHANGE with a "key" code (100 connecting, 11
 * connected, 101 stopping, 12 stopped or failed with "content") and to Broadcasts.
 */
class ClashVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null
    private var running = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start, e.g. after a channel change, replaces the running tunnel and config.
        release()
        sendChange(100)
        try {
            val config = App.app.appCache.channelManager
                .buildConnectConfig(App.app.appPreferences.remoteConfig)
            val builder = Builder()
                .setSession(applicationInfo.loadLabel(packageManager).toString())
                .addAddress(InetAddress.getByName(TUN_ADDRESS), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName(TUN_DNS))
            App.app.appCache.channelManager.setPerAppProxy(packageName, builder)
            val fd = builder.establish()
                ?: throw IllegalStateException(getString(R.string.clash_vpn_establish_failed))
            tunnel = fd
            ClashCore.start(config, fd.fd)
        } catch (e: Exception) {
            Logger.t(TAG).e(e, "start failed")
            running = false
            release()
            Broadcasts.stopped(e.message)
            sendChange(12, e.message)
            stopSelf()
            return START_NOT_STICKY
        }
        running = true
        Broadcasts.started()
        sendChange(11)
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stop()
        stopSelf()
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    /**
     * Reports the stop only once, whether it came from revoke, stopService or both.
     */
    private fun stop() {
        if (!running) return
        running = false
        sendChange(101)
        release()
        Broadcasts.stopped(null)
        sendChange(12)
    }

    private fun release() {
        ClashCore.stop()
        try {
            tunnel?.close()
        } catch (e: Exception) {
            Logger.t(TAG).e(e, "close tunnel failed")
        }
        tunnel = null
    }

    private fun sendChange(key: Int, content: String? = null) {
        val intent = Intent(HomeActivity.BROADCAST_CHANGE).setPackage(packageName)
            .putExtra("key", key)
        if (content != null) {
            intent.putExtra("content", content)
        }
        sendBroadcast(intent)
    }

    companion object {
        private const val TAG = "ClashVpnService"
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val TUN_DNS = "172.19.0.2"
    }
}
