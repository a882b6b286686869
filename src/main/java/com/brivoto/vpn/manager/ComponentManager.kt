/*
 * Builds and holds, as a lazy singleton, the Retrofit ApiService and its OkHttp client, and
 * rewrites each request's host from DomainProvider's candidates until one answers. initContext
 * must be called before deviceId is read, and initCustomInterceptors before apiService is first
 * used, since both values are cached on first access. A request passes the custom interceptors,
 * the network-state check, the host failover, header removal and then logging. Failover drops a
 * host after an invalid URL, a 5xx or an exception and moves on to the next one.
 */
package com.brivoto.vpn.manager

import android.content.Context
import android.os.Bundle
import android.os.Process
import android.webkit.URLUtil
import android.widget.Toast
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.brivoto.vpn.ApiConstants
import com.brivoto.vpn.App
import com.brivoto.vpn.BuildConfig
import com.brivoto.vpn.R
import com.brivoto.vpn.log.LoggerInterceptor
import com.brivoto.vpn.network.DomainProvider
import com.brivoto.vpn.network.NetworkStateInterceptor
import com.brivoto.vpn.preferences.AppPreferences
import com.brivoto.vpn.repo.ApiService
import com.brivoto.vpn.repo.HeaderTag
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import org.jetbrains.anko.runOnUiThread
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ComponentManager {
    private var appPreferences: AppPreferences? = null
    private var mContext: Context? = null
    private val apis: ApiService by lazy { createApi() }
    private var customInterceptor: List<Interceptor>? = null

    companion object {
        /**
         * Only attempts that end in a 5xx or an exception count toward this limit.
         */
        const val UPDATE_COUNT = 3
        val instance: ComponentManager by lazy {
            ComponentManager()
        }
    }

    val deviceId by lazy {
        appPreferences(mContext!!).deviceId
    }

    val apiService get() = apis

    /**
     * Returns the field when it is set, otherwise a new AppPreferences for the given context.
     */
    fun appPreferences(context: Context): AppPreferences {
        return appPreferences ?: AppPreferences(context)
    }

    fun initContext(context: Context) {
        this.mContext = context
    }

    fun initCustomInterceptors(customInterceptor: List<Interceptor>) {
        this.customInterceptor = customInterceptor
    }

    private fun createApi(): ApiService {
        return Retrofit.Builder().apply {
            baseUrl(ApiConstants.BASE_API_URL[0])
            client(okHttpClient())
            // Registered before Gson, so Retrofit asks it first. A body with contentLength 0
            // becomes null, and any other length, including -1 for unknown, goes to the next
            // converter, which is Gson.
            addConverterFactory(object : Converter.Factory() {
                override fun responseBodyConverter(
                    type: Type,
                    annotations: Array<Annotation>,
                    retrofit: Retrofit
                ): Converter<ResponseBody, *>? {
                    val delegate = retrofit.nextResponseBodyConverter<Any?>(
                        this,
                        type,
                        annotations
                    )
                    return object : Converter<ResponseBody, Any?> {
                        override fun convert(value: ResponseBody): Any? =
                            if (value.contentLength() == 0L) null else delegate.convert(value)
                    }
                }
            })
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            addConverterFactory(GsonConverterFactory.create(Gson()))
        }.build()
            .create(ApiService::class.java)
    }

    private fun okHttpClient(): OkHttpClient {
        return with(OkHttpClient.Builder()) {
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(10, TimeUnit.SECONDS)
            cache(null)
            writeTimeout(10, TimeUnit.SECONDS)
            customInterceptor?.forEach {
                addInterceptor(it)
            }
            // with returns the same builder, so the two interceptors added inside sit directly
            // after the network-state one, in this order.
            with(addInterceptor(NetworkStateInterceptor(App.app))) {
                addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        return request(chain)
                    }
                })
                // Runs after request(), so HeaderTag.TAG can still be read for the failover choice
                // but is stripped before the call goes out.
                addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        return clearRequestHeader(chain)
                    }
                })
            }
            addInterceptor(createHttpLoggingInterceptor())
            build()
        }
    }

    private fun createHttpLoggingInterceptor(): LoggerInterceptor {
        // Each log line goes to Logger under the OkHttp tag.
        val interceptor = LoggerInterceptor(Process.myPid()) {
            Logger.t("OkHttp").i(it)
        }
        // Packet printing follows the build flag, and the interceptor is added either way.
        interceptor.isPrintPacket = BuildConfig.IS_ENABLE_NETWORK_LOG
        return interceptor
    }

    private fun request(chain: Interceptor.Chain): Response {
        val originRequest = chain.request()
        // Requests tagged DOMAINS skip failover and keep their base URL host.
        if (HeaderTag.check(originRequest, HeaderTag.DOMAINS))
            return chain.proceed(originRequest)
        return tryRequest(chain, 0)
    }

    private fun clearRequestHeader(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        request.removeHeader(HeaderTag.TAG)
        return chain.proceed(request.build())
    }

    private fun tryRequest(chain: Interceptor.Chain, times: Int): Response {
        val originRequest = chain.request()
        val threadId = Thread.currentThread().id
        // With UPDATE_COUNT 3, calls with times 0, 1 and 2 try a host; at 3 the untouched request
        // goes out.
        if (times >= UPDATE_COUNT) {
            Logger.t("RequestTry").w("[${threadId}] Achieve Max limit replace time [${times}]")
            return chain.proceed(originRequest)
        }
        val host = DomainProvider.first()
        if (host == null) {
            Logger.t("RequestTry").e("[${threadId}] Domain is null")
            return chain.proceed(originRequest)
        }
        // Bad hosts are removed through nextRequestTry with times unchanged, so they do not use up
        // an attempt.
        if (!URLUtil.isValidUrl(host)) {
            Logger.t("RequestTry").e("[${threadId}] Domain is invalid")
            return nextRequestTry(chain, host, times)
        }
        val httpUrl = host.toHttpUrlOrNull()
        // URL is invalid
        if (httpUrl == null) {
            Logger.t("RequestTry").e("[${threadId}] Domain format is failed")
            return nextRequestTry(chain, host, times)
        }
        // format url
        val newUrl = originRequest.url
            .newBuilder()
            .scheme(httpUrl.scheme)
            .host(httpUrl.host)
            .port(httpUrl.port)
            .build()
        // new request
        try {
            val newResponse = chain.proceed(originRequest.newBuilder().url(newUrl).build())
            Logger.t("RequestTry").e("[$threadId] request newUrl $newUrl")
            Logger.t("RequestTry")
                .i("[${threadId}] request finished result=${newResponse.isSuccessful} code=${newResponse.code}")
            // not server error
            if (newResponse.code / 100 != 5) {
                return newResponse
            }
            // The server error is dropped for the next host: its body and connection are released.
            newResponse.close()
        } catch (e: Exception) {
            Logger.t("RequestTry").e("[${threadId}] request failed host/ $e")
            // failure details, collected but not passed on
            val bundle = Bundle().apply {
                putString("detail", "${e.javaClass.simpleName}/ host[$newUrl]")
                putString("exception", e.javaClass.simpleName)
                putString("invalid_host", host)
                putString("request_path", originRequest.url.encodedPath)
            }
            // The toast appears only when the failing host equals a non-empty backupDomain, and it
            // is posted through runOnUiThread because a Toast must be shown from the main thread.
            App.app.appPreferences.backupDomain?.also {
                if (it.isNotEmpty() && host == it) {
                    Logger.t("RequestTry").e("[${threadId}] custom domain invalid")
                    App.app.runOnUiThread {
                        Toast.makeText(
                            App.app,
                            R.string.invalid_server_address,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        // Reached after a 5xx or an exception; the count goes up by one before this host is
        // removed.
        return nextRequestTry(chain, host, times + 1)
    }

    private fun nextRequestTry(chain: Interceptor.Chain, host: String, times: Int): Response {
        val originRequest = chain.request()
        val threadId = Thread.currentThread().id
        // A nonzero result from DomainProvider.remove starts another attempt with the next first()
        // host, while zero ends failover and sends the original request.
        if (DomainProvider.remove(host) != 0)
            return tryRequest(chain, times)
        Logger.t("RequestTry").e("[${threadId}] domain is exhausted")
        return chain.proceed(originRequest)
    }
}
