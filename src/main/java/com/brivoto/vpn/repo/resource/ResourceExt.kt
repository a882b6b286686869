/*
 * Turns Retrofit responses into Resource values. A successful response becomes a success Resource
 * carrying the body and headers. A failed one has its error body parsed as an ApiError, and an
 * optional interceptor gets the first chance to supply the result. Otherwise, fixed rules pick a
 * token-invalid, server or unknown error. The Flowable variants apply the same steps to each
 * emission, and they turn a stream error into an error Resource.
 */
package com.brivoto.vpn.repo.resource

import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.brivoto.vpn.network.model.ApiError
import com.brivoto.vpn.network.model.ApiResult
import com.brivoto.vpn.repo.Error
import io.reactivex.Flowable
import retrofit2.Response

/**
 * Builds an error Resource whatever the status is, so callers invoke it only for failed responses.
 */
fun <T> Response<*>.createErrorResource(
    gson: Gson,
    interceptor: (Response<*>, ApiError?) -> Resource<T>? = { _, _ -> null }
): Resource<T> {
    var error: ApiError? = null
    try {
        // A missing body passes null to Gson, which returns null, so the error stays null;
        // malformed JSON is only logged and also leaves it null.
        error = gson.fromJson(errorBody()?.string(), ApiError::class.java)
    } catch (e: Exception) {
        Logger.t("Http Handle").i("Error Data parsing failed")
    }
    //拦截回调处理
    var resource = interceptor.invoke(this, error)

    // The status is checked first, so a 401 maps to token-invalid whatever the body's code says;
    // the body code "AU003" maps there too.
    if (resource == null) {
        when {
            this.code() == 401 -> resource = Resource.error(Error.REMOTE_TOKEN_INVALID)
            error != null -> resource = when (error.code) {
                "AU003" -> Resource.error(Error.REMOTE_TOKEN_INVALID)
                else -> Resource.error(error)
            }
            else -> resource = Resource.error(Error.LOCAL_UNKNOWN)
        }
    }
    return resource
}

fun <T> Response<T>.createResource(
    gson: Gson,
    interceptor: (Response<*>, ApiError?) -> Resource<T>? = { _, _ -> null }
): Resource<T> {
    // For example, a 200 returns right here, and neither the body parser nor the interceptor runs.
    if (isSuccessful) {
        return Resource.success(this.body(), headers = this.headers())
    }
    var error: ApiError? = null
    try {
        error = gson.fromJson(errorBody()?.string(), ApiError::class.java)
    } catch (e: Exception) {
        Logger.t("Http Handle").i("Error Data parsing failed")
    }
    //拦截回调处理
    var resource = interceptor.invoke(this, error)

    if (resource == null) {
        when {
            this.code() == 401 -> resource = Resource.error(Error.REMOTE_TOKEN_INVALID)
            error != null -> resource = when (error.code) {
                "AU003" -> Resource.error(Error.REMOTE_TOKEN_INVALID)
                else -> Resource.error(error)
            }
            else -> resource = Resource.error(Error.LOCAL_UNKNOWN)
        }
    }
    return resource
}

fun <T> Flowable<Response<T>>.mapOriginalResource(
    gson: Gson,
    interceptor: (Response<*>, ApiError?) -> Resource<T>? = { _, _ -> null }
): Flowable<Resource<T>> {
    // onErrorReturn maps a thrown error, such as a transport failure, to a local error Resource
    // through Throwable.createResource, so subscribers never get onError; the stream then
    // completes.
    return map {
        if (it.isSuccessful) {
            Resource.success(it.body(), headers = it.headers())
        } else {
            var error: ApiError? = null
            try {
                error =
                    gson.fromJson(it.errorBody()?.string(), ApiError::class.java)
            } catch (e: Exception) {
                Logger.t("Http Handle").i("Error Data parsing failed")
            }
            //拦截回调处理
            val resource = interceptor.invoke(it, error)
            when {
                resource != null -> return@map resource
                it.code() == 401 -> return@map Resource.error<T>(Error.REMOTE_TOKEN_INVALID)
                error != null -> return@map when (error.code) {
                    "AU003" -> Resource.error(Error.REMOTE_TOKEN_INVALID)
                    else -> Resource.error(error)
                }
                else -> return@map Resource.error<T>(Error.LOCAL_UNKNOWN)
            }
        }
    }.onErrorReturn { it.createResource() }
}

fun <T> Flowable<Response<ApiResult<T>>>.mapResource(
    gson: Gson,
    interceptor: (Response<*>, ApiError?) -> Resource<ApiResult<T>>? = { _, _ -> null }
): Flowable<Resource<T>> {
    // Unwraps the ApiResult envelope into the Resource's own data and msg; when data is null, both
    // become null.
    return this.mapOriginalResource(gson, interceptor).map { resource ->
        resource.copy(data = resource.data?.data, msg = resource.data?.msg)
    }
}

/**
 * Error.getLocal decides which local error the throwable maps to.
 */
fun <T> Throwable.createResource(): Resource<T> {
    return Resource.error(Error.getLocal(this))
}
