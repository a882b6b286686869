/*
 * Turns any throwable from a network call into an ApiException with a category code. Connection
 * and timeout failures become NETWORK_ERROR, JSON and parse failures become PARSE_ERROR, and
 * anything unmatched becomes UNKNOWN. An HTTP error reads its error body and tries to decode it as
 * a BaseResponse to recover the message, field errors and code string. ServerException values are
 * copied straight across.
 */
package com.brivoto.vpn.network.exception

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.brivoto.vpn.network.NetworkStateInterceptor
import com.brivoto.vpn.network.model.BaseResponse
import com.brivoto.vpn.network.model.ErrorField
import org.json.JSONException
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParseException

object ExceptionFactory {
    /**
     * 未知错误
     */
    var UNKNOWN: Int = 1000

    /**
     * json 解析错误
     */
    var PARSE_ERROR: Int = 1001

    /**
     * 网络错误
     */
    var NETWORK_ERROR: Int = 1002

    /**
     * http-code
     */
    var HTTP_ERROR: Int = 1003

    @Throws(IOException::class)
    fun create(throwable: Throwable): ApiException {
        return when (throwable) {
            is ConnectException,
            is NetworkStateInterceptor.UnknownNetworkException,
            is SocketTimeoutException,
            is UnknownHostException -> ApiException(throwable, NETWORK_ERROR, "网络连接错误")
            is HttpException -> {
                var errorMessage: String? = null
                var errorFields: List<ErrorField>? = null
                // Reading the error body can throw the declared IOException. A missing body gives
                // a null message and an empty code.
                val errorCode = throwable.response()?.errorBody()?.string().let { body ->
                    // The raw body stays as the message unless it parses as a BaseResponse
                    errorMessage = body
                    try {
                        // For example, {"code":"E42","message":"bad"} gives message "bad" and code
                        // "E42". The JSON keys must match BaseResponse's property names.
                        Gson().fromJson<BaseResponse?>(body, BaseResponse::class.java)?.run {
                            errorMessage = message
                            errorFields = this.errorFields
                            code ?: ""
                        } ?: ""
                    } catch (e: JsonSyntaxException) {
                        // On malformed JSON the raw body stays as the message and the code is
                        // empty.
                        e.printStackTrace()
                        ""
                    }
                }
                ApiException(throwable, HTTP_ERROR, errorMessage, errorFields, errorCode)
            }
            is JsonParseException,
            is JsonSyntaxException,
            is JsonIOException,
            is JSONException,
            is ParseException -> ApiException(throwable, PARSE_ERROR, "Json 解析错误")
            is ServerException -> ApiException(throwable, throwable.code, throwable.msg, throwable.errorField, throwable.codeString)
            else -> ApiException(throwable, UNKNOWN, "未知错误")
        }
    }

    /**
     * Holds a failure the server reported; create copies its fields as they are and uses code as
     * the numeric category.
     */
    class ServerException(
        val code: Int,
        val codeString: String,
        val msg: String,
        val errorField: List<ErrorField>? = null
    ) : RuntimeException()
}
