package com.brivoto.vpn.network

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class NetworkStateInterceptor(
        val context: Context
) : Interceptor {

    /**
     * It is an IOException, so code that handles ordinary network failures handles this too.
     */
    class UnknownNetworkException(message: String?) : IOException(message)

    private val hasNetwork: Boolean
        get() {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            return cm != null && cm.activeNetworkInfo != null
        }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Fails before any connection is tried when there is no active network.
        if (!hasNetwork) {
            throw UnknownNetworkException("Unknown Network")
        }
        return chain.proceed(chain.request())
    }

}
