package com.brivoto.vpn

/**
 * Base URLs of the API, tried after the backup domain and the cached domains.
 */
object ApiConstants {
    val BASE_API_URL = listOf("https://api.brivoto.example")
}
