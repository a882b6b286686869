/*
 * Carries the old password and the new password entered twice, in one request value.
 */
package com.brivoto.vpn.repo.model

data class ResetPasswordRequest(
    val oldPassword: String,
    val newPassword: String,
    val newPasswordConfirm: String,
)
