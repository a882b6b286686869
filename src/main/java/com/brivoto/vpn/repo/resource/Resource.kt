/*
 * Carries a request outcome: success with optional data, message and headers, or failure with an
 * Error kind and possibly an ApiError. Companion factories build each case, copy re-types the
 * payload, and getErrorMessage maps the Error kind to a localized string.
 */
package com.brivoto.vpn.repo.resource

import android.content.Context
import com.brivoto.vpn.R
import com.brivoto.vpn.network.model.ApiError
import com.brivoto.vpn.repo.Error
import com.brivoto.vpn.repo.Error.*
import okhttp3.Headers

class Resource<T> constructor(

    /**
     * 请求结果.
     *
     * 请根据此值判断请求结果
     *
     * 备注: 如无特殊需求, 请不要直接修改此值
     */
    private val rawSuccess: Boolean,

    /**
     * 业务请求结果.
     */
    val data: T? = null,

    /**
     * 预留字段.
     */
    val msg: String? = null,

    /**
     * 完整的回调信息.
     */
    val headers: Headers = defaultHeaders,

    /**
     * 请求异常.
     */
    val error: Error = LOCAL_UNKNOWN,

    /**
     * API错误信息.
     */
    val apiError: ApiError? = null,
) {
    companion object {

        /**
         * Shared empty header set, used whenever no headers are supplied.
         */
        private val defaultHeaders: Headers = Headers.Builder().build()

        fun <T> success(
            data: T?,
            msg: String? = null,
            headers: Headers = defaultHeaders,
        ): Resource<T> {
            return Resource(true, data, msg, headers)
        }

        fun <T> error(
            httpError: Error,
        ): Resource<T> {
            return Resource(false, error = httpError)
        }

        fun <T> error(apiError: ApiError): Resource<T> {
            // Tagged REMOTE_MESSAGE so that getErrorMessage shows the ApiError's own text.
            return Resource(false, error = REMOTE_MESSAGE, apiError = apiError)
        }
    }

    val success: Boolean
        get() = rawSuccess

    /**
     * data defaults to null, not this.data, because R may differ from T; pass it explicitly to
     * keep a payload.
     */
    fun <R> copy(
        success: Boolean = rawSuccess,
        data: R? = null,
        msg: String? = this.msg,
        headers: Headers = this.headers,
        error: Error = this.error,
        apiError: ApiError? = this.apiError,
    ): Resource<R> {
        return Resource(success, data, msg, headers, error, apiError)
    }

    fun getErrorMessage(context: Context?): String {
        // Without a Context no string resource can be read.
        if (context == null) {
            return ""
        }
        // A when expression without else must cover every Error value, so a new Error kind needs a
        // branch here.
        return when (error) {
            REMOTE_MESSAGE -> message
            REMOTE_TOKEN_INVALID -> context.getString(R.string.error_http_invalid_token)
            LOCAL_TIME_OUT -> context.getString(R.string.error_http_time_out)
            LOCAL_UNKNOWN_HOST -> context.getString(R.string.error_http_unknown_host)
            LOCAL_NET_STATE -> context.getString(R.string.error_http_net_state_error)
            LOCAL_PARSE -> context.getString(R.string.error_http_parse_error)
            LOCAL_UNKNOWN -> context.getString(R.string.error_http_unknown_error)
        }
    }

    val message: String
        get() = apiError?.message ?: ""

    val isInvalidToken: Boolean
        get() = error == REMOTE_TOKEN_INVALID

    /**
     * True only when the ApiError code equals AU008; false whenever apiError is null.
     */
    val isUserExpired: Boolean
        get() = apiError?.code == "AU008"
}
