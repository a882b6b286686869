package com.brivoto.vpn.network

import com.orhanobut.logger.Logger
import com.brivoto.vpn.ApiConstants
import com.brivoto.vpn.repo.getApiService

class DomainsRepository {

    companion object {
        const val TAG = "DomainsRepository"
    }

    private val api = ApiFactory.getApiService()
    private val domainMaker = SmartDomainMaker()

    /**
     * Sources are tried in order: the given domains, then BASE_API_URL, then the generated domain.
     * Returns the first non-empty list, or an empty list if every source fails.
     */
    fun loadDomains(loadApiDomains: List<String>): List<String> {
        // 加载本地持久化缓存
        for (cacheApi in loadApiDomains) {
            val cacheDomains = loadDomains(cacheApi)
            if (cacheDomains.isNotEmpty()) {
                Logger.t(TAG).i("local cache domains load success")
                return cacheDomains
            }
        }

        // 预设api域名
        for (configApi in ApiConstants.BASE_API_URL) {
            val configDomains = loadDomains(configApi)
            if (configDomains.isNotEmpty()) {
                Logger.t(TAG).i("hard code load success")
                return configDomains
            }
        }

        // 生成域名
        val smartApi = domainMaker.makeSimple()
        if (smartApi.isEmpty()) Logger.t(TAG).i("smart domain load failed")
        val smartDomains = loadDomains(smartApi)
        if (smartDomains.isNotEmpty()) {
            Logger.t(TAG).i("smart domain load success")
            return smartDomains
        }
        return emptyList()
    }

    private fun loadDomains(api: String): List<String> {
        if (api.isEmpty()) return emptyList()
        // execute() is a blocking call, so this must run off the main thread.
        val domainsSync = this.api.getDomainsSync("$api/config/domains")
        return try {
            val response = domainsSync.execute()
            if (response.isSuccessful) {
                val data = response.body()?.data
                if (!data.isNullOrEmpty()) return data
                Logger.t(TAG).e("Server load data is empty")
            } else {
                Logger.t(TAG).e("Server load failed " + "code=${response.code()}, message=${response.errorBody()?.string()}")
                // An HTTP error gives an empty list, so the caller moves on to the next candidate.
                return emptyList()
            }
            // A successful response without data still counts the queried host as usable and
            // returns it alone.
            arrayListOf(api)
        } catch (e: Exception) {
            // Network and parsing exceptions are turned into an empty list instead of being
            // thrown.
            Logger.t(TAG).e("Server load failed ${e.javaClass}, ${e.message}")
            emptyList()
        }
    }
}
