/*
 * Connects the home screen to the banner, channel, system and user repositories and to the shared
 * channel manager, and drives its dialogs and menu header. Banners and channels load from local
 * storage first and are then refreshed from remote; each result rewrites the pager or channel
 * views. Every Rx chain passes through homeActivity.bind() before subscribing. The host calls
 * onCreate to subscribe to RxBus events, onResume and onPause to start and stop banner rotation,
 * and onDestroy to release the bus subscriptions. The channel manager, the lazily built banner
 * manager and the isFilterNeedChangeChannel flag are state shared across these calls.
 */
package com.brivoto.vpn.ui.home

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2

import com.google.firebase.analytics.ktx.logEvent
import com.rd.PageIndicatorView
import com.brivoto.vpn.App
import com.brivoto.vpn.CheckVersion
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.service.ClashVpnService
import com.brivoto.vpn.event.LoadedHomeAdEvent
import com.brivoto.vpn.event.RxBus
import com.brivoto.vpn.event.registerInBus
import com.brivoto.vpn.event.UpdateMenuInfoEvent
import com.brivoto.vpn.image.ImageLoader
import com.brivoto.vpn.manager.BannerManager
import com.brivoto.vpn.repo.BannerRepository
import com.brivoto.vpn.repo.ChannelRepository
import com.brivoto.vpn.repo.model.Banner
import com.brivoto.vpn.repo.model.Channel
import com.brivoto.vpn.repo.model.LatestReleaseInfo
import com.brivoto.vpn.repo.model.isExpired
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.ui.web.WebActivity
import com.brivoto.vpn.ui.widget.dialog.VerifyEmailTipDialog
import com.brivoto.vpn.util.isLogin

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.koin.android.ext.android.inject

class HomeVM(val homeActivity: HomeActivity) {

    /**
     * Koin's inject is lazy, so the repository is resolved from the activity on first use, not
     * when HomeVM is built.
     */
    private val channelRepository: ChannelRepository by homeActivity.inject()
    private val bannerRepository = BannerRepository()

    /**
     * Read once at construction; the current channel and channel list live in the app-wide cache,
     * so changes made here are visible outside this screen.
     */
    private val channelManager = App.app.appCache.channelManager

    @Suppress("DEPRECATION")
    private fun gotoMarket(activity: Activity) {
        // Tries the store app's market scheme first; resolveActivity returns null when no
        // installed app handles it, and the intent then falls back to the https store page.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=" + activity.packageName)
        if (intent.resolveActivity(activity.packageManager) == null)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
        activity.startActivity(intent)
    }

    fun rateUs() {
        gotoMarket(homeActivity)
    }

    fun feedback() {
        homeActivity.startActivity<WebActivity>(
            WebActivity.TITLE to homeActivity.getString(R.string.feedback),
            WebActivity.CONTENT_URL to "https://tawk.to/chat/<TAWK_PROPERTY_ID>/default"
        )
    }

    //最新版本检查
    @SuppressLint("CheckResult")
    fun checkUpgrade() {
        // The data-null filter runs before the success check, so a response with no data is
        // dropped silently and only failures that carry data reach checkAndTipErrorInfo. Releases
        // whose versionNum is not above the fixed build number never show a dialog.
        homeActivity.systemRepository.checkVersion()
            .compose(homeActivity.bind())
            .filter { it.data != null }
            .filter { it.data!!.versionNum > 2000018 }
            .subscribe {
                if (it.success) {
                    it.data?.let { releaseInfo -> alertUpgradeDialog(releaseInfo) }
                } else {
                    homeActivity.checkAndTipErrorInfo(it)
                }
            }
    }

    private fun alertUpgradeDialog(latestReleaseInfo: LatestReleaseInfo) {
        if (latestReleaseInfo.forceUpdate) {
            // forced update: the dialog can not be cancelled
            val alertDialog = AlertDialog.Builder(homeActivity.context)
                .setTitle(homeActivity.getString(R.string.upgrade) + " v" + latestReleaseInfo.versionCode)
                .setMessage(latestReleaseInfo.changeLog.joinToString("\n"))
                .setPositiveButton(android.R.string.ok, null) //set after show
                .setCancelable(false)
                .create()

            // Replacing the positive button's listener once the dialog is shown bypasses
            // AlertDialog's automatic dismiss, so the non-cancelable dialog stays up and each tap
            // calls upgrade again.
            alertDialog.setOnShowListener {
                val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener {
                    CheckVersion.upgrade(latestReleaseInfo.downloadDetail.downloadUrl, homeActivity)
                }
            }

            alertDialog.show()

        } else {
            // Optional update: Anko's alert takes the message first and the title second; cancel
            // just closes the dialog.
            homeActivity.alert(latestReleaseInfo.changeLog.joinToString("\n"), homeActivity.getString(R.string.upgrade) + " v" + latestReleaseInfo.versionCode) {
                positiveButton(android.R.string.ok) { CheckVersion.upgrade(latestReleaseInfo.downloadDetail.downloadUrl, homeActivity) }
                negativeButton(android.R.string.cancel) {}
                show()
            }
        }
    }

    fun alertDisconnectByHeartbeatDialog() {
        homeActivity.alert(homeActivity.getString(R.string.check_disconnect_by_heartbeat)) {
            positiveButton(android.R.string.ok) {}
            show()
        }
    }

    // Only a failed request reaches callback; the service reports the connecting and connected states.
    fun connect(activity: HomeActivity, isNeedFilterChange: Boolean, callback: (Resource<String>) -> Unit) {
        // With no current channel it returns without calling back. The id is stored on the
        // activity so checkIsNeedChangeChannel can later compare a newly selected channel against
        // it.
        val channel = channelManager.getCurrentChannel() ?: return
        activity.currentChannelId = channel.id
        channelManager.connectToChannel(activity, channel, channel.getChannelName(activity), callback)
    }

    fun disconnect() {
        // Both state polls are stopped before the disconnect and the service stop, so neither
        // keeps running after the connection is torn down.
        channelManager.startOrStopConnectionStatePoll(false)
        channelManager.startOrStopErrorRetryConnectionStatePoll(false)
        channelManager.disconnect()
        homeActivity.stopService(Intent(homeActivity, ClashVpnService::class.java))
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////for BannerList////////
    private val bannerManager by lazy {
        BannerManager()
    }
    /**
     * Called by the banner manager with the page index to show; an index past the end is ignored,
     * e.g. with 3 banners indices 0 to 2 move the pager and 3 does nothing.
     */
    val update: suspend (Int) -> Unit = {
        if (it <= (homeActivity.viewPagerAdapter.bannerList.size - 1)) {
            homeActivity.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(
                it
            )
        }
    }

    @SuppressLint("CheckResult")
    fun loadBanners() {
        // Cached banners are shown immediately, and flushBanners runs after every local result,
        // including an empty or failed one, so the remote list always replaces the cached one once
        // it arrives.
        bannerRepository.getBannersFromLocal()
            .compose(homeActivity.bind())
            .subscribe {
                it.data?.let { banners -> dealBanners(banners) }
                flushBanners()
            }
    }

    @SuppressLint("CheckResult")
    fun flushBanners() {
        // A successful response without data leaves the current banners in place; on failure a
        // toast is shown only when dealAlertError returns false.
        bannerRepository.getBannersFromRemote()
            .compose(homeActivity.bind())
            .subscribe {
                if (it.success) {
                    it.data?.let { banners -> dealBanners(banners) }
                } else {
                    if (!homeActivity.dealAlertError(it)) {
                        Toast.makeText(
                            homeActivity,
                            it.getErrorMessage(homeActivity),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    /**
     * Visibility by count: 0 hides the pager and indicator, 1 shows the pager without the
     * indicator, 2 or more show both.
     */
    fun dealBanners(banners: List<Banner>) {
        if (banners.isEmpty()) {
            homeActivity.findViewById<ViewPager2>(R.id.viewPager).visibility = View.GONE
            homeActivity.findViewById<PageIndicatorView>(R.id.pageIndicatorView).visibility =
                View.GONE
        } else {
            homeActivity.findViewById<ViewPager2>(R.id.viewPager).visibility = View.VISIBLE
            if (banners.size == 1) {
                homeActivity.findViewById<PageIndicatorView>(R.id.pageIndicatorView).visibility =
                    View.GONE
            } else {
                homeActivity.findViewById<PageIndicatorView>(R.id.pageIndicatorView).visibility =
                    View.VISIBLE
            }
        }
        // The adapter is updated even for an empty list so stale banners are cleared.
        homeActivity.viewPagerAdapter.setBanners(banners)
        homeActivity.viewPagerAdapter.notifyDataSetChanged()
        homeActivity.findViewById<PageIndicatorView>(R.id.pageIndicatorView).count = banners.size
        // Rotation is restarted only for a non-empty list, and initTotalSize must run before
        // start.
        if (banners.isNotEmpty()) {
            bannerManager.initTotalSize(banners.size)
            bannerManager.start(callback = update)
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////


    fun onCreate() {
        // Both subscriptions are registered under homeActivity, which is the key onDestroy passes
        // to RxBus.unRegister.
        RxBus.rxBus.ofType(LoadedHomeAdEvent::class.java).subscribe {
            homeActivity.showHomePageAd()
        }.registerInBus(homeActivity)
        RxBus.rxBus.ofType(UpdateMenuInfoEvent::class.java).subscribe {
            updateMenuAccountInfo()
        }.registerInBus(homeActivity)
    }

    fun onResume() {
        // Rotation resumes only when banners are already loaded.
        if (homeActivity.viewPagerAdapter.bannerList.isNotEmpty()) {
            bannerManager.start(callback = update)
        }
    }

    fun onPause() {
        // Stop is not guarded like start: rotation started for cached banners still runs when the
        // server's list came back empty.
        bannerManager.stop()
    }

    fun onDestroy() {
        RxBus.unRegister(homeActivity)
    }

    fun initVersionName() {
        homeActivity.findViewById<TextView>(R.id.tv_version_name).text =
                homeActivity.getString(R.string.version_name, "1.3.1")
    }

    private fun updateMenuHeader(isLogin: Boolean) {
        // Posts the visibility changes to the UI thread so the method can be called from any
        // thread.
        homeActivity.runOnUiThread {
            if (isLogin) {
                homeActivity.findViewById<TextView>(R.id.tv_sign).visibility = View.GONE
                homeActivity.findViewById<TextView>(R.id.tv_account_type).visibility = View.VISIBLE
                homeActivity.findViewById<TextView>(R.id.tv_account_id).visibility = View.VISIBLE
            } else {
                homeActivity.findViewById<TextView>(R.id.tv_sign).visibility = View.VISIBLE
                homeActivity.findViewById<TextView>(R.id.tv_account_type).visibility = View.GONE
                homeActivity.findViewById<TextView>(R.id.tv_account_id).visibility = View.GONE
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("CheckResult")
    fun updateMenuAccountInfo() {
        // A logged-out user gets only the sign-in header, with no network request.
        if (!isLogin(App.app)) {
            updateMenuHeader(false)
            return
        }
        // Cached type and email are shown first; the remote user info then overwrites the views
        // and the cache when it returns with data.
        updateMenuHeader(true)
        homeActivity.runOnUiThread {
            homeActivity.findViewById<TextView>(R.id.tv_account_type).text = App.app.appPreferences.userTypeCache
            homeActivity.findViewById<TextView>(R.id.tv_account_id).text = App.app.appPreferences.userEmailCache
            // This uses the top-level isExpired() check, while the remote branch below uses the
            // returned userInfo's own isExpired value.
            homeActivity.findViewById<ConstraintLayout>(R.id.cl_menu_item_upgrade).visibility = if (isExpired()) View.VISIBLE else View.GONE
        }
        homeActivity.userRepository.getUserInfo()
            .compose(homeActivity.bind())
            .subscribe {
                if (it.success) {
                    val userInfo = it.data
                    if (null != userInfo) {
                        val isExpired = userInfo.isExpired
                        val type = homeActivity.getString(R.string.premium_account)
                        val id = userInfo.email
                        homeActivity.findViewById<TextView>(R.id.tv_account_type).text = type
                        homeActivity.findViewById<TextView>(R.id.tv_account_id).text = id
                        homeActivity.findViewById<ConstraintLayout>(R.id.cl_menu_item_upgrade).visibility = if (isExpired) View.VISIBLE else View.GONE

                        App.app.appPreferences.userTypeCache = type
                        App.app.appPreferences.userEmailCache = id
                    }
                }
            }
    }


    fun dealChannels(channels: List<Channel>) {
        // Copies the list into a new mutable list that replaces the one held by the shared channel
        // manager.
        channelManager.channels = channels.toMutableList()
        updateChannelInfoLayout()
    }

    //标识在刷新服务列表过程中是否需要通知服务切换
    private var isFilterNeedChangeChannel: Boolean = true

    /**
     * Without a current channel nothing is updated, and the flag stays set.
     */
    fun updateChannelInfoLayout(isNeedChangeChannel: Boolean = false) {
        val channel = channelManager.getCurrentChannel()
        if (channel != null) {
            homeActivity.findViewById<TextView>(R.id.tv_channel_info)
                .text = channel.getChannelName(homeActivity)
            //国家flag
            if (channel.isSmartChannel) {
                ImageLoader.loadImageFromResId(
                    homeActivity.findViewById<ImageView>(R.id.iv_country_flag),
                    R.drawable.ic_smart_connect,
                    R.drawable.ic_country_default
                )
            } else {
                // The default flag drawable serves both as placeholder and as error image.
                ImageLoader.loadImageFromUrl(
                    homeActivity.findViewById<ImageView>(R.id.iv_country_flag),
                    channel.countryFlag,
                    homeActivity.resources.getDrawable(R.drawable.ic_country_default),
                    homeActivity.resources.getDrawable(R.drawable.ic_country_default)
                )
            }

            if (isFilterNeedChangeChannel) {
                isFilterNeedChangeChannel = false
                return
            }

            if (isNeedChangeChannel) {
                checkIsNeedChangeChannel(homeActivity, channel, homeActivity.currentChannelIdType)
            }
        }
    }

    private fun checkIsNeedChangeChannel(
        homeActivity: HomeActivity,
        channel: Channel,
        currentChannelIdType: Int
    ) {
        // Only when connectionState equals 2 and the selected channel differs from the stored one
        // is the activity flagged and asked to check its service. The stored id is updated in
        // every case, so a repeat call with the same channel does nothing.
        if (homeActivity.connectionState == 2
            && channel.id != homeActivity.currentChannelId
        ) {
            homeActivity.isNeedChangeChannel = true
            homeActivity.checkAndStateService()
        }
        homeActivity.currentChannelId = channel.id
    }


    @SuppressLint("CheckResult")
    fun loadChannelList() {
        // The loading layout stays visible while the local read runs and is hidden here only if
        // the cache has channels.
        homeActivity.findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.VISIBLE
        channelRepository.getChannelsFromLocal()
            .compose(homeActivity.bind())
            .subscribe {
                // A null or empty cache counts as needing the remote list; e.g. 0 cached channels
                // keeps the loading layout and passes true to flushChannel.
                val isFetchChannelFromRemote = it.data?.isEmpty() ?: true
                if (!isFetchChannelFromRemote) {
                    homeActivity.findViewById<LinearLayout>(R.id.loading_state_ll).visibility =
                        View.GONE
                    it.data?.let { channels -> dealChannels(channels) }
                }
                flushChannel(isFetchChannelFromRemote)
            }
    }

    @SuppressLint("CheckResult")
    fun flushChannel(noCache: Boolean) {
        // Analytics records the request before it is sent, and one of the outcome events after it
        // returns.
        App.app.firebaseAnalytics.logEvent("req_channel_list", null)
        channelRepository.getChannelsFromRemote()
            .compose(homeActivity.bind())
            .subscribe {
                // Hidden on every outcome, so a remote result always clears the loading layout
                // shown by loadChannelList.
                homeActivity.findViewById<LinearLayout>(R.id.loading_state_ll).visibility =
                    View.GONE
                if (it.success) {
                    // An empty success is logged as a failure and leaves the previous channel list
                    // untouched.
                    if (it.data.isNullOrEmpty()) {
                        App.app.firebaseAnalytics.logEvent("req_channel_list_failed") {
                            param("error_message", "channel list is empty")
                        }
                    } else {
                        it.data?.let { channels -> dealChannels(channels) }
                        App.app.firebaseAnalytics.logEvent("req_channel_list_successful", null)
                    }
                } else {
                    // Toast and failure event happen only when dealAlertError returns false.
                    if (!homeActivity.dealAlertError(it)) {
                        Toast.makeText(
                            homeActivity,
                            it.getErrorMessage(homeActivity),
                            Toast.LENGTH_SHORT
                        ).show()
                        App.app.firebaseAnalytics.logEvent("req_channel_list_failed") {
                            param("error_message", it.getErrorMessage(homeActivity))
                        }
                    }
                }
            }
    }


    fun feedbackEmail() {
        val uri: Uri = Uri.parse("mailto:support@mail.example")
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps.
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra(Intent.EXTRA_SUBJECT, "ShellVPN feedback")
        // The body carries the app version name and the device's Build fields, framed by the start
        // and end feedback strings.
        intent.putExtra(
            Intent.EXTRA_TEXT,
            buildString {
                append(homeActivity.getString(R.string.feedback_line_start))
                appendLine()
                append("VersionName:1.3.1")
                appendLine()
                append("DEVICE INFORMATION BOOTLOADER:${Build.BOOTLOADER}")
                appendLine()
                append("BRAND:${Build.BRAND}")
                appendLine()
                append("DEVICE:${Build.DEVICE}")
                appendLine()
                append("HARDWARE:${Build.HARDWARE}")
                appendLine()
                append("PRODUCT:${Build.PRODUCT}")
                appendLine()
                append("MODEL:${Build.MODEL}")
                appendLine()
                append("VERSION_SDK:${Build.VERSION.SDK_INT}")
                appendLine()
                append("VERSION_RELEASE:${Build.VERSION.RELEASE}")
                appendLine()
                append(homeActivity.getString(R.string.feedback_line_end))
                appendLine()
            }
        )
        // The chooser lets the user pick among the mail apps.
        homeActivity.startActivity(Intent.createChooser(intent, "Please select your mail client"))
    }

    fun alertVerifyMailDialog(
        buttonResId: Int = R.string.send_verify_email,
        msgResId: Int = R.string.please_verify_email
    ) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the call is skipped
        // there.
        if (homeActivity.isFinishing || homeActivity.isDestroyed) {
            return
        }
        // The builder lambda sets the button and message texts. Confirm sends the mail; cancel
        // only logs an analytics event.
        VerifyEmailTipDialog(homeActivity) {
            buttonResId(buttonResId)
            msgResId(msgResId)
        }.apply {
            confirmCb = {
                sendVerifyMail()
            }
            cancelCb = {
                App.app.firebaseAnalytics.logEvent("home_verify_email_dialog_cancel", null)
            }
            show()
        }
    }

    @SuppressLint("CheckResult")
    fun sendVerifyMail() {
        //发送验证邮件
        homeActivity.findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.VISIBLE
        App.app.firebaseAnalytics.logEvent("home_req_verify_email", null)
        // On failure the error is shown and the dialog reopens with the resend texts, so each
        // failed attempt offers another try.
        homeActivity.userRepository.sendVerifyMail()
            .compose(homeActivity.bind())
            .subscribe {
                homeActivity.findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.GONE
                if (it.success) {
                    Toast.makeText(
                        homeActivity,
                        homeActivity.getString(R.string.please_check_verify_email),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    App.app.firebaseAnalytics.logEvent("home_req_verify_email_successful", null)
                } else {
                    homeActivity.checkAndTipErrorInfo(it)
                    alertVerifyMailDialog(
                        R.string.resend_verify_email,
                        R.string.please_resend_verify_email
                    )
                    App.app.firebaseAnalytics.logEvent("home_req_verify_email_failed") {
                        param("error_message", it.getErrorMessage(homeActivity))
                    }
                }
            }
    }

    @SuppressLint("CheckResult")
    fun checkAndTipNeedVerifyEmailDialog(resource: Resource<String>) {
        //未过期，则不提示邮箱验证问题
        if (!resource.isUserExpired) {
            return
        }
        //判断邮箱是否已经验证
            homeActivity.userRepository.getUserInfo()
            .compose(homeActivity.bind())
            .doOnSubscribe {
                homeActivity.findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.VISIBLE
            }
            .doOnTerminate {
                homeActivity.findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.GONE
            }
            .subscribe {
                // The dialog appears only when the user info loads and the email is not yet
                // checked; a null userInfo shows nothing.
                if (it.success) {
                    val userInfo = it.data
                    if (null != userInfo && !userInfo.emailChecked) { //判断邮箱是否已经验证，未验证则提示验证
                        alertVerifyMailDialog()
                    }
                } else {
                    homeActivity.checkAndTipErrorInfo(it) //有错误信息，提示错误信息
                }
            }
    }
}
