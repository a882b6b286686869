/*
 * Describes one release: changelog lines, download details, platform, version fields and whether
 * updating is forced.
 */
package com.brivoto.vpn.repo.model

data class LatestReleaseInfo(
    val changeLog: List<String>,
    val downloadDetail: DownloadDetail,
    val forceUpdate: Boolean,
    val platform: String,
    val releaseAt: Int,
    val versionCode: String,
    val versionNum: Int
)
