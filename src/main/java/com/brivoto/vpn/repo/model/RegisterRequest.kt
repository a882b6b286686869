/*
 * Builds a sign-up request whose inviterType defaults to NORMAL and whose inviterNumber defaults
 * to null when they are left out.
 */
package com.brivoto.vpn.repo.model

data class RegisterRequest(
    val email: String,
    val password: String,
    val inviterType: String = InviterType.NORMAL,
    val inviterNumber: Int? = null,
) {
    object InviterType {
        const val NORMAL = "NORMAL"
        const val AFFILIATE = "AFFILIATE"
    }
}
