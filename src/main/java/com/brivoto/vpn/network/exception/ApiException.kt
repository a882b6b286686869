/*
 * Wraps the original failure with a numeric category, an optional message, per-field errors and
 * the server's code string.
 */
package com.brivoto.vpn.network.exception

import com.brivoto.vpn.network.model.ErrorField

data class ApiException(
    val throwable: Throwable,
    val errorCode: Int,
    var errorMsg: String? = null,
    val errorFields: List<ErrorField>? = null,
    val code: String = ""
) : Exception(throwable)
