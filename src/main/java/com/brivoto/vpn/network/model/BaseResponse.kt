/*
 * Error-body shape that ExceptionFactory decodes, with Gson matching keys to property names.
 */
package com.brivoto.vpn.network.model

data class BaseResponse(
    var code: String? = null,
    var message: String = "",
    val errorFields: List<ErrorField>? = null
)
