/*
 * Gson model of connection settings; SerializedName maps hyphenated JSON keys onto these names.
 */
package com.brivoto.vpn.repo.model

import com.google.gson.annotations.SerializedName

data class ConnectConfig(
    val Rule: List<String>,
    @SerializedName("allow-lan")
    val allow_lan: Boolean,
    @SerializedName("external-controller")
    val external_controller: String,
    @SerializedName("log-level")
    val log_level: String,
    val mode: String = "Rule",
    val port: Int,
    @SerializedName("socks-port")
    val socks_port: Int,
    val data: String
)
