/*
 * Exposes four backend calls (latest release, global config, purchase web URL and web URL) as
 * Flowables. Each one turns the raw API response into a Resource through mapResource with the
 * shared Gson instance. No state is kept here, and every call goes straight to ApiService.
 */
package com.brivoto.vpn.repo

import android.annotation.SuppressLint
import com.google.gson.Gson
import com.brivoto.vpn.network.ApiFactory
import com.brivoto.vpn.repo.model.GlobalConfig
import com.brivoto.vpn.repo.model.LatestReleaseInfo
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.repo.resource.mapResource
import io.reactivex.Flowable

class SystemRepository(
    private val apis: ApiService = ApiFactory.getApiService(),
    private val gson: Gson = Gson()
) {

    @SuppressLint("CheckResult")
    fun checkVersion(): Flowable<Resource<LatestReleaseInfo>> {
        return apis.getLatestRelease().mapResource(gson)
    }

    @SuppressLint("CheckResult")
    fun getGlobalConfig(): Flowable<Resource<GlobalConfig>> {
        return apis.getGlobalConfig().mapResource(gson)
    }

    @SuppressLint("CheckResult")
    fun getPurchaseWebUrl(): Flowable<Resource<String>> {
        return apis.getPurchaseWebUrl().mapResource(gson)
    }

    @SuppressLint("CheckResult")
    fun getWebUrl(): Flowable<Resource<String>> {
        return apis.getWebUrl().mapResource(gson)
    }

}
