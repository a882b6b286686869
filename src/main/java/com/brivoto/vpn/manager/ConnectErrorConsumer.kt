package com.brivoto.vpn.manager

import io.reactivex.functions.Consumer

/**
 * Stream errors are only printed. The connect callback is never invoked for them.
 */
object ConnectErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
