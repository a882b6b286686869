/*
 * Gson model of an error payload: a code, a message and optional per-field errors.
 */
package com.brivoto.vpn.network.model

import com.google.gson.annotations.SerializedName

typealias ErrorField = ApiError.ErrorField

data class ApiError(
    @SerializedName("code")
    val code: String,
    @SerializedName("msg")
    val message: String,
    @SerializedName("errorFields")
    val errorFields: List<ErrorField>? = null
) {
    data class ErrorField(
        @SerializedName("field")
        val field: String,
        @SerializedName("message")
        val message: String
    )

    /**
     * Prefers the first field error and joins field and message with no separator, so "email" and
     * "required" give "emailrequired". With no field errors it returns message.
     */
    fun getBuildMessage(): String {
        errorFields?.let {
            if (!it.isNullOrEmpty()) {
                return it[0].field + it[0].message
            }
        }
        return message
    }
}
