package com.brivoto.vpn.network

import com.brivoto.vpn.network.widget.OkHttpFactory
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {

    /**
     * One builder is shared. Each getApi call sets its own base URL on it and builds a new
     * Retrofit before creating the service.
     */
    private val mRetrofitBuilder: Retrofit.Builder by lazy {
        Retrofit.Builder().client(OkHttpFactory.getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    fun <T> getApi(clazz: Class<T>): T {
        val baseUrl = clazz.getAnnotation(BaseUrl::class.java)?.value ?: ""
        if (baseUrl.isEmpty()) {
            throw IllegalArgumentException("@BaseUrl of ${clazz.simpleName} is empty")
        }
        return mRetrofitBuilder.baseUrl(baseUrl).build().create(clazz)
    }

    fun init(customInterceptor: List<Interceptor>) {
        OkHttpFactory.customInterceptor = customInterceptor
    }

    @Target(AnnotationTarget.CLASS)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class BaseUrl(val value: String)
}
