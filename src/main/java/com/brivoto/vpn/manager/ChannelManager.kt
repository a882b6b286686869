/*
 * Connects to, disconnects from and monitors VPN channels through the backend API, and builds the
 * JSON config for the local proxy core. A connect call fetches a channel's remote config on an IO
 * thread, saves it in preferences, then hands the result on the main thread to the result and
 * error consumers. After connecting, two daemon timers run the heartbeat: a regular poll at the
 * server-given interval and a faster retry poll after failures. Each heartbeat response decides
 * which timer runs, and failures are counted until the error callback fires. The current channel
 * is resolved from preferences against the in-memory channel list.
 */
package com.brivoto.vpn.manager

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import com.google.firebase.analytics.ktx.logEvent
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.service.util.startClashServiceNew
import com.brivoto.vpn.network.ApiFactory
import com.brivoto.vpn.network.DomainProvider
import com.brivoto.vpn.repo.getApiService
import com.brivoto.vpn.repo.model.Channel
import com.brivoto.vpn.repo.model.ConnectConfig
import com.brivoto.vpn.repo.model.ConnectRequest
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.repo.resource.mapResource
import com.brivoto.vpn.ui.home.HomeActivity
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask

class ChannelManager(val context: Context) {

    private val TAG = "ChannelManager"
    private var mTimer: Timer? = null
    private var mIsPolling = false
    private var mErrorReTryTimer: Timer? = null
    /**
     * Heartbeat interval in seconds, 15 * 60 = 900 by default; it is replaced whenever a heartbeat
     * reports a different value and is multiplied by 1000 when scheduling.
     */
    private var remainTime: Long = 15 * 1 * 60
    private var mReConnectCount: Int = 0
    private var mIsErrorReTrying: Boolean = false
    /**
     * Consecutive heartbeat failures; reset to 0 only when the retry poll is stopped, which every
     * usable heartbeat does.
     */
    private var mRetryConnectCount = 0
    /**
     * After this many consecutive failures the error callback fires instead of retrying.
     */
    private var maxRetryConnectCount = 5L
    /**
     * Delay and period of the retry poll, in milliseconds (10 s).
     */
    private var retryIntervalTime = 10 * 1000L

    /**
     * Assigning copies the elements into the existing list rather than replacing it, so anything
     * holding the list sees the new contents.
     */
    var channels: MutableList<Channel> = mutableListOf()
        set(value) {
            field.clear()
            field.addAll(value)
        }

    /**
     * Receives heartbeat-driven failures: a user-expired or device-limit string (a fixed prefix, a
     * separator and the server message), or the localized network error after too many failed
     * heartbeats.
     */
    var onErrorCallback: ((errorMsg: String) -> Unit)? = null

    /**
     * 统一封装 startClash
     */
    internal fun startClash(resource: Resource<String>, activity: HomeActivity) {
        startClashServiceNew(activity)
    }

    private fun saveRemoteConfig(data: String) {
        App.app.appPreferences.remoteConfig = data
    }

    /**
     * Each known API domain becomes a DIRECT rule placed ahead of the routing rules, so traffic to
     * the backend bypasses the tunnel; only the text after the last "//" is kept, so an entry
     * without "//" is used whole. Global routing sends everything else to Auto; otherwise keyword,
     * suffix and CN GeoIP rules come first and the MATCH catch-all stays last. The remote data is
     * embedded unchanged and Gson serializes the whole object.
     */
    fun buildConnectConfig(data: String): String {
        val directList =
            DomainProvider.getAllDomainList().map { "DOMAIN,${it.split("//").lastOrNull()},DIRECT" }
                .toMutableList()
        val tunnelRuleSet =
            if (App.app.appPreferences.globalRouting) {
                listOf(
                    "MATCH,Auto"
                )
            } else {
                listOf(
                    "DOMAIN-KEYWORD,momo,DIRECT",
                    "DOMAIN-SUFFIX,ad.com,REJECT",
                    "GEOIP,CN,DIRECT",
                    "MATCH,Auto"
                )
            }
        directList.addAll(tunnelRuleSet)
        val config =
            ConnectConfig(
                Rule = directList,
                allow_lan = false,
                external_controller = "127.0.0.1:9090",
                log_level = App.app.appPreferences.logLevel,
                port = 7890,
                socks_port = 7891,
                data = data
            )
        return Gson().toJson(config, ConnectConfig::class.java)
    }

    /**
     * 统一封装 connectToChannel
     */
    @SuppressLint("CheckResult")
    fun connectToChannel(
        activity: HomeActivity,
        channel: Channel,
        channelName: String,
        callback: (Resource<String>) -> Unit
    ) {
        // This map runs on the IO thread chosen in getChannelConfigById, so the config is saved
        // before the main thread sees the result; failed or data-less results pass through
        // unsaved. Successes go to ConnectResultConsumer, and stream errors go to
        // ConnectErrorConsumer, which reports them to callback.
        getChannelConfigById(channel).map {
            if (it.success && it.data != null) {
                saveRemoteConfig(it.data!!)
            }
            it
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(
            ConnectResultConsumer(
                this,
                activity,
                channelName,
                channel,
                callback
            ), ConnectErrorConsumer(callback)
        )
    }

    /**
     * 统一封装 disconnect
     */
    @SuppressLint("CheckResult")
    fun disconnect() {
        // Name and id are read once, before the request, so all three events carry the same
        // values; with no current channel the id is -1.
        val channelName = getCurrentChannelName()
        val channelId = getCurrentChannelId()

        App.app.firebaseAnalytics.logEvent("req_disconnect_channel") {
            param("channel_name", channelName)
            param("channel_id", channelId.toLong())
        }
        ApiFactory.getApiService().disconnect().mapResource(Gson())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it.success) {
                    App.app.firebaseAnalytics.logEvent("req_disconnect_channel_successful") {
                        param("channel_name", channelName)
                        param("channel_id", channelId.toLong())
                    }
                    Logger.t(TAG).d("disconnect success")
                } else {
                    App.app.firebaseAnalytics.logEvent("req_disconnect_channel_failed") {
                        param("channel_name", channelName)
                        param("channel_id", channelId.toLong())
                        param("error_message", it.getErrorMessage(context))
                    }
                    Logger.t(TAG).d("disconnect failed")
                }
            }
    }

    @SuppressLint("CheckResult")
    fun getChannelConfigById(
        channel: Channel
    ): Flowable<Resource<String>> {
        // Smart channels are requested by group id, others by their own id; the request runs on
        // the IO scheduler and the caller picks where to observe.
        val request = if (channel.isSmartChannel) {
            ConnectRequest(group = channel.groupId)
        } else {
            ConnectRequest(channel = channel.id)
        }

        return ApiFactory.getApiService().connect(connectRequest = request)
            .mapResource(Gson()).subscribeOn(Schedulers.io())
    }

    /**
     * When the free channel must be chosen, FREE_GROUP_ID is matched against groupId; otherwise
     * the stored id is matched against channel id. A stored -1 falls back to the first channel.
     * Example: a stored id of 7 returns the channel whose id is 7, or null if there is none.
     */
    fun getCurrentChannel(isFromConnect: Boolean = false): Channel? {
        val isNeedChoiceFreeChannel = App.app.appPreferences.isNeedChoiceFreeChannel
        // isNeedChoiceFreeChannel 为 true 的时候，不使用上一次选中的智能线路
        val channelId = if (isNeedChoiceFreeChannel) {
            FREE_GROUP_ID
        } else {
            App.app.appPreferences.channelId
        }

        return if (channelId == -1) {
            channels.firstOrNull()
        } else {
            channels.firstOrNull {
                if (isNeedChoiceFreeChannel) {
                    it.groupId == channelId
                } else {
                    it.id == channelId
                }
            }
        }
    }

    fun getCurrentChannelId(): Int {
        return getCurrentChannel()?.id ?: -1
    }

    /**
     * By default this returns the name kept in preferences; with false it reads the live channel,
     * and a null channel yields the text "null" through toString.
     */
    fun getCurrentChannelName(isBackground: Boolean = true): String {
        return if (isBackground) {
            App.app.appPreferences.channelName
        } else {
            getCurrentChannel()?.name.toString()
        }
    }

    @SuppressLint("CheckResult")
    fun getHeartbeat() {
        App.app.firebaseAnalytics.logEvent("req_heartbeat") { }
        ApiFactory.getApiService().heartbeat().mapResource(Gson())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it.success && it.data != null) {
                    val heartBeatInfo = it.data!!
                    // For an inactive device, expiry is checked before the device limit; either
                    // case reports through onErrorCallback and returns without touching the
                    // timers.
                    if (!heartBeatInfo.isDeviceActive) {
                        if (heartBeatInfo.isUserExpired) {
                            App.app.firebaseAnalytics.logEvent("req_heartbeat_successful_user_expired") { }
                            onErrorCallback?.invoke("is_user_expired///,,,${it.msg}")
                            return@subscribe
                        }
                        if (!heartBeatInfo.isEnoughDevice) {
                            App.app.firebaseAnalytics.logEvent("req_heartbeat_successful_enough_device") { }
                            onErrorCallback?.invoke("is_enough_device///,,,${it.msg}")
                            return@subscribe
                        }
                    }
                    // Any usable heartbeat stops the retry poll, which also resets the failure
                    // count to 0.
                    startOrStopErrorRetryConnectionStatePoll(false)
                    // 心跳间隔变化或尚未轮询时，按新的间隔重启轮询
                    if (remainTime != heartBeatInfo.remainTime || !mIsPolling) {
                        Logger.t("startOrStopErrorRetryConnectionStatePoll")
                            .d("remainTime != timestampOfNextHeartBeat")
                        remainTime = heartBeatInfo.remainTime
                        // Cancelling before restarting matters, because starting again would
                        // replace mTimer and leave the old timer running with no reference.
                        // Example: the server returns 300 while 900 is scheduled, so the poll
                        // restarts with a 300 000 ms delay and period.
                        startOrStopConnectionStatePoll(false)
                        startOrStopConnectionStatePoll(true)
                    }
                    App.app.firebaseAnalytics.logEvent("req_heartbeat_successful_online") { }
                } else {
                    App.app.firebaseAnalytics.logEvent("req_heartbeat_failed") {
                        param("error_message", it.getErrorMessage(context))
                    }
                    // A failed or empty heartbeat counts as one consecutive failure.
                    reconnectCountAndStopRunner()

                }
            }
    }

    /**
     * With the limit of 5, failures one to four stop the regular poll and run the retry poll every
     * 10 s (started once, guarded by mIsErrorReTrying). The fifth failure reports the network
     * error and returns before touching either timer.
     */
    private fun reconnectCountAndStopRunner() {
        mRetryConnectCount++
        if (mRetryConnectCount >= maxRetryConnectCount) {
            Logger.t(TAG).e("check connection timeout ${mReConnectCount}")
            this.onErrorCallback?.invoke(App.app.getString(R.string.error_http_net_state_error))
            return
        }
        startOrStopConnectionStatePoll(false)
        if (!mIsErrorReTrying) {
            //启动错误重试轮询任务
            startOrStopErrorRetryConnectionStatePoll(true)
        }
    }

    fun setCurrentChannel(channel: Channel) {
        // Only the id is stored; the name that getCurrentChannelName reads by default is a
        // separate preference not written here.
        App.app.appPreferences.channelId = channel.id
    }

    /**
     * 设置黑白名单
     */
    @SuppressLint("CheckResult")
    fun setPerAppProxy(packageName: String, builder: VpnService.Builder) {
        // Runs only when per-app proxying is on. Bypass mode disallows the fixed package plus each
        // listed app; allow mode allows this app's own package plus each listed app, using one
        // mode per call as VpnService.Builder rejects mixing both. The newline-separated list
        // drops this app's package and the fixed package so neither is added twice. Names that are
        // not installed, including empty lines, throw NameNotFoundException and are skipped one by
        // one, while any other exception ends the loop and is printed.
        try {
            if (App.app.appPreferences.isProxyApps) {
                if (App.app.appPreferences.isProxyAppsBypass) {
                    try { builder.addDisallowedApplication("com.eg.android.AlipayGphone") } catch (e: PackageManager.NameNotFoundException) {}
                } else {
                    builder.addAllowedApplication(packageName);
                }
                App.app.appPreferences.proxyApps.split('\n')
                    .filterNot { it == packageName }
                    .filter { it != "com.eg.android.AlipayGphone" }
                    .forEach {
                        try {
                            if (App.app.appPreferences.isProxyAppsBypass) {
                                builder.addDisallowedApplication(it);
                            } else {
                                builder.addAllowedApplication(it);
                            }
                        } catch (e: PackageManager.NameNotFoundException) {
                        }
                    }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 启动或停止连接状态轮询
    fun startOrStopConnectionStatePoll(isPoll: Boolean) {
        Logger.t("startOrStopConnectionStatePoll").d("--->111 isPoll")
        if (isPoll) {
            mIsPolling = true
            Logger.t("startOrStopConnectionStatePoll").d("isPoll")
            // 连接状态轮询，以remainTime为定时间隔
            mTimer = Timer(true)
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    getHeartbeat()
                }
            }, remainTime * 1000, remainTime * 1000)
        } else {
            mIsPolling = false
            Logger.t("startOrStopConnectionStatePoll").d("is not poll")
            mTimer?.cancel() // 首先结束定时器任务
            mTimer = null
            // 重置重连次数
            mReConnectCount = 0
            Logger.t("mReConnectCount").d("3 mReConnectCount: $mReConnectCount")
        }
    }

    /**
     * The retry poll uses a fixed 10 s delay and period; stopping it resets the failure count, so
     * a later run of failures starts from zero.
     */
    fun startOrStopErrorRetryConnectionStatePoll(isPoll: Boolean) {
        if (isPoll) {
            mIsErrorReTrying = true
            Logger.t("startOrStopErrorRetryConnectionStatePoll").d("isPoll")
            mErrorReTryTimer = Timer(true)
            mErrorReTryTimer?.schedule(object : TimerTask() {
                override fun run() {
                    Logger.t("test")
                        .d("---> error retry retryIntervalTime:$retryIntervalTime")
                    getHeartbeat()
                }
            }, retryIntervalTime, retryIntervalTime)
        } else {
            mIsErrorReTrying = false
            Logger.t("startOrStopErrorRetryConnectionStatePoll").d("is not poll")
            mErrorReTryTimer?.cancel() // 首先结束定时器任务
            mErrorReTryTimer = null
            // 重置重连次数
            mRetryConnectCount = 0
            Logger.t("startOrStopErrorRetryConnectionStatePoll")
                .d("3 mRetryConnectCount: $mRetryConnectCount")
        }
    }

    companion object {
        // 免费线路的分组id是100
        const val FREE_GROUP_ID = 100
    }
}
