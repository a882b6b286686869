/*
 * Wraps a single email string, the only field of this request model.
 */
package com.brivoto.vpn.repo.model

data class MailResetPasswordRequest(val email: String)
