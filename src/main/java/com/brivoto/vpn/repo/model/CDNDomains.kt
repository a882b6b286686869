/*
 * Gson model of a response holding a code and a data.available_base_urls string list.
 */
package com.brivoto.vpn.repo.model

import com.google.gson.annotations.SerializedName

class CDNDomains(
    @SerializedName("code")
    val code: Int,
    @SerializedName("data")
    val data: Data
) {
    class Data(
        @SerializedName("available_base_urls")
        val availableUrls: List<String>
    )
}
