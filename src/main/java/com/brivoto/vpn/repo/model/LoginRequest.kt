/*
 * Pairs an email and a password into one immutable request value.
 */
package com.brivoto.vpn.repo.model

data class LoginRequest(
    val email: String,
    val password: String,
)
