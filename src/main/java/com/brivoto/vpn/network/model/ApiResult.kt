/*
 * Gson model of a successful reply: a message plus a typed payload.
 */
package com.brivoto.vpn.network.model

import com.google.gson.annotations.SerializedName

data class ApiResult<out T>(
    @SerializedName("msg")
    val msg: String,
    @SerializedName("data")
    val data: T
)
