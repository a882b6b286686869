/*
 * Builds OkHttpClient instances that all use 20-second read, write and connect timeouts, and keeps
 * one shared client that is created lazily on the first getClient call. create applies the
 * caller's interceptors first and then a packet-printing logging interceptor, unless logging is
 * disabled.
 */
package com.brivoto.vpn.network.widget

import com.brivoto.vpn.log.LoggerInterceptor
import com.brivoto.vpn.network.util.HttpsUtil

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * OkHttpClient工厂
 */
object OkHttpFactory {

    private var CONNECT_TIMEOUT_SECONDS = 20L
    private var READ_TIMEOUT_SECONDS = 20L
    private var WRITE_TIMEOUT_SECONDS = 20L
    /**
     * This is read only once, when the shared client is first built, so it must be set before the
     * first getClient call to take effect.
     */
    var customInterceptor: List<Interceptor> ?= null

    fun getClient() : OkHttpClient {
        return client
    }

    @get:JvmName("lazyClient")
    private val client : OkHttpClient by lazy {
        create(customInterceptor)
    }

    fun create(customInterceptor: List<Interceptor>?=null, enableLog: Boolean=true) : OkHttpClient {
        HttpsUtil.getSslSocketFactory(null, null, null)
        val httpLoggingInterceptor = LoggerInterceptor { _ ->
        }.apply {
            isPrintPacket = true
        }
        return OkHttpClient.Builder()
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .let { builder ->
                customInterceptor?.forEach {
                    builder.addInterceptor(it)
                }
                if (enableLog) {
                    builder.addInterceptor(httpLoggingInterceptor)
                }
                builder
            }
            .build()
    }
}
