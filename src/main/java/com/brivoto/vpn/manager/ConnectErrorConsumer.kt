package com.brivoto.vpn.manager

import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.repo.resource.createResource
import io.reactivex.functions.Consumer

/**
 * Stream errors are printed and handed to the connect callback as an error resource, so the
 * caller leaves its connecting state.
 */
class ConnectErrorConsumer(private val callback: (Resource<String>) -> Unit) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        callback(t.createResource())
    }
}
