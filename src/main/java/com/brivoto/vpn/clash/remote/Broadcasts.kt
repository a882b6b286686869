package com.brivoto.vpn.clash.remote

import android.os.Handler
import android.os.Looper

/**
 * In-process relay of the VPN service's state to the screens that registered a Receiver. The
 * service reports through started and stopped; receivers are called on the main thread.
 */
object Broadcasts {
    interface Receiver {
        fun onProfileChanged()
        fun onProfileLoaded()
        fun onStarted()
        fun onStopped(cause: String?)
    }

    private val receivers = mutableListOf<Receiver>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set as soon as the service reports, before the receivers are called.
     */
    @Volatile
    var clashRunning: Boolean = false
        private set

    fun register(receiver: Receiver) {
        receivers.add(receiver)
    }

    fun unregister(receiver: Receiver) {
        receivers.remove(receiver)
    }

    fun started() {
        clashRunning = true
        dispatch { it.onStarted() }
    }

    fun stopped(cause: String?) {
        clashRunning = false
        dispatch { it.onStopped(cause) }
    }

    /**
     * Iterates a copy, so a receiver may unregister itself from its callback.
     */
    private fun dispatch(call: (Receiver) -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            receivers.toList().forEach(call)
        } else {
            handler.post { receivers.toList().forEach(call) }
        }
    }
}
