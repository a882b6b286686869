/*
 * Typed properties over one preference file, named after the package with an "_app_preferences"
 * suffix, hold session, connection, routing, domain-cache and UI-flag state. Each property reads
 * and writes its own key through the DPreference getters and setters. Unset values fall back to
 * fixed defaults, so callers get a value even on a fresh install. The exception is deviceId, which
 * creates and saves a value the first time it is read.
 */
package com.brivoto.vpn.preferences

import android.content.Context
import android.text.TextUtils

import com.brivoto.vpn.BuildEnv
import com.brivoto.vpn.util.getUUid

import me.dozen.dpreference.DPreference

class AppPreferences constructor(val context: Context) : DPreference(context, context.packageName + "_app_preferences") {

    /**
     * This caches the first deviceId read for the life of this instance, so later writes to
     * deviceId are not reflected here.
     */
    val deviceIdLazy by lazy {
        deviceId
    }

    var deviceId: String?
        get() {
            // An empty or missing value triggers getUUid, and the result is saved at once, so
            // every later read returns the same id.
            var deviceId = getPrefString("deviceId", "")
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = context.getUUid()
                this.deviceId = deviceId
            }
            return deviceId
        }
        set(value) {
            setPrefString("deviceId", value)
        }

    /**
     * Token
     */
    var token: String?
        get() = getPrefString("accessToken", null)
        set(value) {
            // The stored value carries the "Bearer " prefix, so setting "abc" makes the getter
            // return "Bearer abc". A null or empty value clears the key to null.
            setPrefString("accessToken", if (value.isNullOrEmpty()) null else "Bearer $value")
        }

    /**
     * 上次连接状态
     */
    var lastConnectionState: Int
        get() = getPrefInt("lastConnectionState", 0)
        set(value) {
            setPrefInt("lastConnectionState", value)
        }

    /**
     * accessToken 过期时间
     */
    var accountTokenExpireTime: Int
        get() = getPrefInt("accountTokenExpireTime", 0)
        set(value) {
            setPrefInt("accountTokenExpireTime", value)
        }
    /**
     * 用户的userId
     */
    var accountId: String
        get() = getPrefString("accountId", "")
        set(value) {
            setPrefString("accountId", value)
        }

    /**
     * 用户订阅过期时间
     */
    var expiredAt: Long
        get() = getPrefLong("expiredAt", 0L)
        set(value) {
            setPrefLong("expiredAt", value)
        }

    /**
     * group ID
     */
    var groupId: Int
        get() = getPrefInt("groupId", -1)
        set(value) {
            setPrefInt("groupId", value)
        }

    /**
     * channel ID
     */
    var channelId: Int
        get() = getPrefInt("serverId", -1)
        set(value) {
            setPrefInt("serverId", value)
        }

    /**
     * channel 名字
     */
    var channelName: String
        get() = getPrefString("channelName", "")
        set(value) {
            setPrefString("channelName", value)
        }

    /**
     * 要代理的app
     */
    var proxyApps: String
        get() = getPrefString("proxyApps", "")
        set(value) {
            setPrefString("proxyApps", value)
        }

    /**
     * 是否需要代理app
     */
    var isProxyApps: Boolean
        get() = getPrefBoolean("isProxyApps", false)
        set(value) {
            setPrefBoolean("isProxyApps", value)
        }

    /**
     * 是否全局代理app
     */
    var isProxyAppsBypass: Boolean
        get() = getPrefBoolean("isProxyAppsBypass", false)
        set(value) {
            setPrefBoolean("isProxyAppsBypass", value)
        }

    /**
     * 是否需要代理
     */
    var globalRouting: Boolean
        get() = getPrefBoolean("globalRouting", false)
        set(value) {
            setPrefBoolean("globalRouting", value)
        }

    /**
     * 日志级别
     */
    var logLevel: String
        get() = getPrefString("logLevel", if (BuildEnv.isProdApi()) "silent" else "debug")
        set(value) {
            setPrefString("logLevel", value)
        }

    /**
     * 是否是第一次启动app
     */
    var isFirstLoginApp: Boolean
        get() = getPrefBoolean("isFirstLaunchApp", true)
        set(value) {
            setPrefBoolean("isFirstLaunchApp", value)
        }

    /**
     * 是否是app退到后台的
     */
    var isAppBackground: Boolean
        get() = getPrefBoolean("isAppBackground", false)
        set(value) {
            setPrefBoolean("isAppBackground", value)
        }

    /**
     * domain缓存
     */
    var domainsCache: String
        get() = getPrefString("domainsCache", "") ?: ""
        set(value) {
            setPrefString("domainsCache", value)
        }

    /**
     * 远程服务器返回的域名缓存
     */
    var domainsRemoteCache: String
        get() = getPrefString("domainsRemoteCache", "") ?: ""
        set(value) {
            setPrefString("domainsRemoteCache", value)
        }

    /**
     * firstChoiceDomain
     */
    var firstChoiceDomain: String?
        get() = getPrefString("firstChoiceDomain", "")
        set(value) {
            setPrefString("firstChoiceDomain", value)
        }
    /**
     * 备用域名
     */
    var backupDomain: String
        get() = getPrefString("backupDomain", "")
        set(value) {
            setPrefString("backupDomain", value)
        }

    var userEmailCache: String
        get() = getPrefString("userEmailCache", "")
        set(value) {
            setPrefString("userEmailCache", value)
        }
    var userTypeCache: String
        get() = getPrefString("userTypeCache", "")
        set(value) {
            setPrefString("userTypeCache", value)
        }

    var isDisconnectByHeartbeat: Boolean
        get() = getPrefBoolean("isDisconnectByHeartbeat", false)
        set(value) {
            setPrefBoolean("isDisconnectByHeartbeat", value)
        }

    var remoteConfig: String
        get() = getPrefString("remoteConfig", "")
        set(value) {
            setPrefString("remoteConfig", value)
        }

    /**
     * 是否需要展示广告
     */
    var isNeedShowAds: Boolean
        get() = getPrefBoolean("isNeedShowAds", true)
        set(value) {
            setPrefBoolean("isNeedShowAds", value)
        }

    /**
     * 是否需要选择免费服务器区域
     */
    var isNeedChoiceFreeChannel: Boolean
        get() = getPrefBoolean("isNeedChoiceFreeChannel", true)
        set(value) {
            setPrefBoolean("isNeedChoiceFreeChannel", value)
        }

    /**
     * channelIdType
     */
    var channelIdType: Int
        get() = getPrefInt("channelIdType", 1)
        set(value) {
            setPrefInt("channelIdType", value)
        }
}
