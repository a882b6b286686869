package com.brivoto.vpn.network

import com.orhanobut.logger.Logger
import com.brivoto.vpn.ApiConstants
import com.brivoto.vpn.App
import java.util.LinkedList

object DomainProvider {
    const val TAG = "DomainProvider"
    private val setting = App.app.appPreferences
    private val domains: MutableList<String> = LinkedList()
    private var customDomain = setting.backupDomain ?: ""
    private var lastCheckLoadTime = 0L

    /**
     * Loads only when the list is empty and more than a second has passed since the last load, so
     * repeated first() calls after failures don't hammer the network. lastCheckLoadTime starts at
     * 0, so the first call always loads.
     */
    private fun checkLoadDomain() {
        val timeDiff = System.currentTimeMillis() - lastCheckLoadTime
        if (domains.isEmpty() && timeDiff > 1000) {
            Logger.t(TAG).i("start loading domains size=${domains.size} diff time=${timeDiff}")
            val callDomains = LinkedList<String>()
            customDomain = setting.backupDomain ?: ""
            if (customDomain.isNotEmpty()) callDomains.add(customDomain)

            // Splitting an empty preference gives one empty entry, which the filter drops.
            var cacheDomains = setting.domainsCache.split(",").filter { it.isNotEmpty() }.toMutableList()
            Logger.t(TAG).i("old cache domains[size=${cacheDomains.size}]}]")
            callDomains.addAll(cacheDomains)

            val loadedDomains = DomainsRepository().loadDomains(callDomains)
            // The raw server result is stored apart from the merged cache because getAllDomainList
            // reads this one.
            App.app.appPreferences.domainsRemoteCache = loadedDomains.joinToString(",")
            Logger.t(TAG).i("loaded domains[size=${loadedDomains.size}]")

            // Keeps the cached order and appends only domains not already present, so no
            // duplicates build up.
            loadedDomains.forEach {
                if (!cacheDomains.contains(it))
                    cacheDomains.add(it)
            }

            domains.addAll(cacheDomains)
            App.app.appPreferences.domainsCache = cacheDomains.joinToString(",")

            lastCheckLoadTime = System.currentTimeMillis()
        }
    }

    @Synchronized
    fun remove(domain: String): Int {
        // Clearing the custom domain lasts only until the next load, because backupDomain in
        // preferences is left untouched and gets read again.
        if (customDomain.isNotEmpty() && domain == customDomain) {
            customDomain = ""
        } else {
            domains.remove(domain)
            App.app.appPreferences.domainsCache = domains.joinToString(",")
        }
        // Counts list entries only; a set custom domain is not included.
        return domains.size
    }

    @Synchronized
    fun first(): String? {
        checkLoadDomain()
        Logger.t(TAG).i("Remaining domains[${domains.size}] custom[${customDomain.isNotEmpty()}]")
        return when {
            // A custom domain always wins over the list.
            customDomain.isNotEmpty() -> customDomain
            else -> domains.firstOrNull()
        }
    }

    fun getAllDomainList(): List<String> {
        val callApiList = LinkedList<String>()
        customDomain = setting.backupDomain ?: ""
        if (customDomain.isNotEmpty()) callApiList.add(customDomain)

        val cacheRemoteDomain = setting.domainsRemoteCache
                .split(",")
                .filter { it.isNotEmpty() }
                .toMutableList()

        callApiList.addAll(cacheRemoteDomain)
        callApiList.addAll(ApiConstants.BASE_API_URL)
        val smartDomain = SmartDomainMaker().makeSimple()
        if (smartDomain.isNotEmpty()) callApiList.add(smartDomain)
        return callApiList
    }
}
