/*
 * Carries a single download URL string as one immutable value.
 */
package com.brivoto.vpn.repo.model

data class DownloadDetail(
    val downloadUrl: String,
)
