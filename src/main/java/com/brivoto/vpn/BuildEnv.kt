package com.brivoto.vpn

/**
 * Values of the one build this repo makes: the pro build against the production API, with the
 * log screen shown.
 */
object BuildEnv {
    const val isPro = true

    const val isShowLog = true

    fun isFree() = !isPro

    fun isProdApi() = true
}
