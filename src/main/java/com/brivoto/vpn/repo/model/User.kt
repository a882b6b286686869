/*
 * Pairs an Int exp value with a token string as one immutable value.
 */
package com.brivoto.vpn.repo.model

data class User(
    val exp: Int,
    val token: String
)
