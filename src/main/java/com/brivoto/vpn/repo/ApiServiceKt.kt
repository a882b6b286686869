/*
 * Exposes ApiService through ApiFactory by returning ComponentManager's shared instance.
 */
@file:JvmName("ApiServiceKt")

package com.brivoto.vpn.repo

import com.brivoto.vpn.manager.ComponentManager
import com.brivoto.vpn.network.ApiFactory

fun ApiFactory.getApiService(): ApiService = ComponentManager.instance.apiService
