package com.brivoto.vpn.repo

import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.brivoto.vpn.network.NetworkStateInterceptor
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.text.ParseException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONException

/**
 * Error
 * */
enum class Error {
    /**
     * Remote
     *
     * From remote backend, there are business message
     * */
    REMOTE_MESSAGE,
    /**
     * Remote Token Invalid
     * */
    REMOTE_TOKEN_INVALID,

    /**
     * Local Time out
     * Socket Timeout
     * */
    LOCAL_TIME_OUT,

    /**
     * Local Unknown Host
     * UnknownServiceException, UnknownHostException, SSLHandshakeException, SSLPeerUnverifiedException
     * */
    LOCAL_UNKNOWN_HOST,

    /**
     * Local Net State
     * @see [com.brivoto.vpn.network.NetworkStateInterceptor]
     * */
    LOCAL_NET_STATE,

    /**
     * Local Parse
     * Parse info error
     * */
    LOCAL_PARSE,

    /**
     * Local Unknown
     * */
    LOCAL_UNKNOWN;


    /**
     * Only LOCAL_* values come from here; the REMOTE_* values are never produced by this mapping.
     */
    companion object {
        /**
         * Get [Error] from Throwable.
         * */
        @JvmStatic
        fun getLocal(t: Throwable): Error {
            // The first matching branch wins. Any throwable not listed, including other
            // IOExceptions, falls through to LOCAL_UNKNOWN.
            return if (t is SocketTimeoutException) {
                LOCAL_TIME_OUT
            } else if (t is UnknownServiceException || t is UnknownHostException || t is SSLHandshakeException || t is SSLPeerUnverifiedException) {
                /**
                 * public class UnknownHostException extends IOException
                 * public class UnknownServiceException extends IOException
                 * */
                LOCAL_UNKNOWN_HOST
            } else if (t is JsonParseException || t is JsonSyntaxException || t is JsonIOException || t is JSONException || t is ParseException) {
                // Gson's JsonSyntaxException and JsonIOException extend JsonParseException, so the
                // first test already covers them.
                LOCAL_PARSE
            } else if (t is NetworkStateInterceptor.UnknownNetworkException) {
                LOCAL_NET_STATE
            } else {
                LOCAL_UNKNOWN
            }
        }
    }
}
