/*
 * Runs the home screen of the VPN client: a connect toggle, a navigation drawer, a banner pager
 * and a channel picker, with connect and disconnect handed to HomeVM. Connection state is an
 * integer code: 1 connecting, 2 connected, 3 disconnecting, anything else (4 in use) disconnected.
 * Codes arrive from two listeners, ReceiveHandler for engine events and ReceiveMessageHandler for
 * BROADCAST_CHANGE intents, and the toggle's failure path feeds them too. Every code ends in
 * dealConnectionTip, which redraws the animations, tip text, button, loading row and toolbar
 * status. Both listeners are live only between onStart and onStop, and homeVM must exist (initData
 * in onCreate) before any lifecycle hook or click reaches it.
 */
package com.brivoto.vpn.ui.home

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.viewpager2.widget.ViewPager2
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.LogsActivity
import com.brivoto.vpn.clash.SettingsActivity
import com.brivoto.vpn.clash.common.utils.getIntent
import com.brivoto.vpn.clash.remote.Broadcasts
import com.brivoto.vpn.repo.model.Channel
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.about.AboutActivity
import com.brivoto.vpn.ui.account.AccountActivity
import com.brivoto.vpn.ui.channel_list.ChannelListActivity
import com.brivoto.vpn.ui.common.openForResult
import com.brivoto.vpn.ui.invite.InviteActivity
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.util.gotoWebBuy
import com.brivoto.vpn.util.isLogin
import com.brivoto.vpn.util.logEvent
import com.brivoto.vpn.util.throttleClicks
import java.lang.ref.SoftReference
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource

@Suppress("NAME_SHADOWING", "DeprecatedCallableAddReplaceWith")
@SuppressLint("CheckResult")
class HomeActivity : BaseActivity() {
    /**
     * Holds the last code passed to updateConnectionState, and only that method writes it. It
     * starts at 0, so the first call from onCreate, with 2 or 4, never takes the early return.
     */
    var connectionState = 0

    /**
     * Passed to homeVM.connect; a failed connect sets it to true, so every later attempt passes
     * true.
     */
    private var isNeedFilterChange = false
    /**
     * Read from the launch intent in onCreate; onResume opens the account page once and then
     * clears it.
     */
    private var isFromRegister = false
    /**
     * ReceiveMessageHandler sets this true on keys 11 and 31 and false on keys 12, 32 and 41.
     */
    private var isRunning = false
    /**
     * Set in initView, so the first onResume runs homeVM.checkUpgrade exactly once.
     */
    private var needCheckUpdate = false
    var isNeedChangeChannel = false

    var currentChannelId = -1
    var currentChannelIdType = -1

    lateinit var viewPagerAdapter: ViewPagerAdapter
    private lateinit var connectionTv: TextView

    private lateinit var homeVM: HomeVM

    /**
     * Created with the activity and held through a SoftReference, so the engine's receiver list
     * does not keep this screen strongly reachable.
     */
    private var receiver = ReceiveHandler(this)
    private var mMsgReceive: BroadcastReceiver? = null

    override fun loadingView(): View? = home_loading_layout

    /**
     * A fresh ReceiveMessageHandler is built on every start, and onStop removes both listeners, so
     * state updates reach this screen only while it is visible.
     */
    override fun onStart() {
        super.onStart()
        Broadcasts.register(receiver)

        mMsgReceive = ReceiveMessageHandler(this)
        val filter = IntentFilter()
        filter.addAction(BROADCAST_CHANGE)
        registerReceiver(mMsgReceive, filter)
    }

    override fun onStop() {
        Broadcasts.unregister(receiver)
        unregisterReceiver(mMsgReceive)
        super.onStop()
    }

    /**
     * initView runs before initData, which creates homeVM; the views only call homeVM when
     * clicked. The final call uses isRestore so a running engine shows as connected at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        isFromRegister = intent.getBooleanExtra(IS_FROM_REGISTER, false)
        initView()
        initData()
        // Shows the engine's state from the start: restored as connected while it still runs
        updateConnectionState(if (Broadcasts.clashRunning) 2 else 4, isRestore = Broadcasts.clashRunning)
    }

    /**
     * The registration flag is cleared right after navigating, so returning from the account page
     * does not open it again.
     */
    override fun onResume() {
        super.onResume()
        if (isFromRegister) {
            navToAccountPage()
            isFromRegister = false
        }
        if (needCheckUpdate) {
            needCheckUpdate = false
            homeVM.checkUpgrade()
        }
        homeVM.onResume()
    }

    override fun onPause() {
        super.onPause()
        homeVM.onPause()
    }

    private fun initView() {
        viewPagerAdapter = ViewPagerAdapter(this)
        checkIsNeedShowAd()

        needCheckUpdate = true

        initToolbarMenu()
        initMenu()
        initBanners()
        initTextSwitcher()

        // The loading row starts hidden and the button inactive until the first state arrives.
        // dealConnectionTip starts the header and animation_view animations before it sets
        // isChecked.
        btnConnection.apply {
            connect_loading_ll.visibility = View.GONE
            isActivated = false
            setOnCheckedChangeListener { _, _ ->
                // Ignore toggles while a state animation is still playing
                if (header_view.isAnimationRunning() or animation_view.isAnimationRunning())
                    return@setOnCheckedChangeListener
                checkAndStateService()
            }
        }
        channel_layout.throttleClicks {
            dealChannelLayoutClick()
        }
    }

    private fun checkIsNeedShowAd(): Boolean {
        return false
    }

    /**
     * ViewSwitcher's setFactory builds its two child views through this lambda, so connectionTv
     * ends up pointing at the last view made.
     */
    private fun initTextSwitcher() {
        connection_tip_switcher.setFactory {
            connectionTv = TextView(this)
            connectionTv.run {
                textColorResource = R.color.light_text_color
                textSize = 22f
                gravity = Gravity.CENTER
            }
            connectionTv
        }
    }

    /**
     * The indicator's count is copied once from the adapter here; after that, page selection keeps
     * the indicator in step with the pager.
     */
    private fun initBanners() {
        viewPager.adapter = viewPagerAdapter
        adapterBannerNavigationBar()
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                pageIndicatorView.setSelection(position)
            }
        })
    }

    private fun adapterBannerNavigationBar() {
        pageIndicatorView.count = viewPagerAdapter.itemCount
    }

    private fun initMenu() {
        menu_iv.throttleClicks {
            if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                drawer_layout.closeDrawer(GravityCompat.START)
            } else {
                drawer_layout.openDrawer(GravityCompat.START)
            }
        }

        // Logged-in users go to the account page and others go to login. The drawer closes in both
        // cases.
        nav_view.getHeaderView(0).findViewById<View>(R.id.account_tv).throttleClicks {
            if (isLogin(App.app)) {
                navToAccountPage()
            } else {
                navToLoginPage()
            }
            drawer_layout.closeDrawer(GravityCompat.START)
        }

        nav_view.menu.findItem(R.id.action_upgrade).safeSetOnMenuItemClickListener {
            App.app.firebaseAnalytics.logEvent("click_sliding_menu_upgrade")
            App.app.firebaseAnalytics.logEvent("click_sliding_menu_upgrade_buy_loading_domain")
            // The buy page opens only from the callback, once getWebUrl yields a url, while the
            // drawer closes straight away.
            getWebUrl(loading_state_ll) { url ->
                App.app.firebaseAnalytics.logEvent("click_sliding_menu_upgrade_buy_to_web")
                gotoWebBuy(url)
            }
            drawer_layout.closeDrawer(GravityCompat.START)
        }

        nav_view.menu.findItem(R.id.action_feedback).safeSetOnMenuItemClickListener {
            App.app.firebaseAnalytics.logEvent("click_sliding_menu_feedback")
            homeVM.feedback()
            drawer_layout.closeDrawer(GravityCompat.START)
        }

        nav_view.menu.findItem(R.id.rate_us).safeSetOnMenuItemClickListener {
            App.app.firebaseAnalytics.logEvent("click_sliding_menu_rate_us")
            homeVM.rateUs()
            drawer_layout.closeDrawer(GravityCompat.START)
        }

        nav_view.menu.findItem(R.id.home_close).safeSetOnMenuItemClickListener {
            drawer_layout.closeDrawer(GravityCompat.START)
        }

        nav_view.menu.findItem(R.id.action_about).safeSetOnMenuItemClickListener {
            App.app.firebaseAnalytics.logEvent("click_sliding_menu_about")
            startActivity<AboutActivity>()
            drawer_layout.closeDrawer(GravityCompat.START)
        }
        nav_view.menu.findItem(R.id.action_settings).safeSetOnMenuItemClickListener {
            startActivity<SettingsActivity>()
            drawer_layout.closeDrawer(GravityCompat.START)
        }
        nav_view.menu.findItem(R.id.invite).safeSetOnMenuItemClickListener {
            startActivity<InviteActivity>()
            drawer_layout.closeDrawer(GravityCompat.START)
        }
        nav_view.menu.findItem(R.id.action_logs).safeSetOnMenuItemClickListener {
            startActivity(LogsActivity::class.getIntent())
        }
    }

    private fun initToolbarMenu() {
        upgrade_btn.throttleClicks {
            getWebUrl(loading_state_ll) { url ->
                gotoWebBuy(url)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        homeVM.onDestroy()
    }

    /**
     * Login is opened with IS_FROM_REGISTER set to true, and its result code is ignored.
     */
    private fun navToLoginPage() {
        openForResult<LoginActivity>(arrayOf(IS_FROM_REGISTER to true),
            callback = { _: Int, _: Intent? -> })
    }

    /**
     * A RESULT_OK from the account page finishes this activity.
     */
    private fun navToAccountPage() {
        openForResult<AccountActivity>(arrayOf(),
            callback = { resultCode: Int, _: Intent? ->
                if (resultCode == Activity.RESULT_OK) {
                    finish()
                }
            })
    }

    /**
     * homeVM is built first because the posted block, the loaders and the error callback all use
     * it.
     */
    private fun initData() {
        homeVM = HomeVM(this)
        // The drawer header joins the window only at the first layout, so what fills it waits for that.
        nav_view.post {
            homeVM.onCreate()
            homeVM.initVersionName()
            homeVM.updateMenuAccountInfo()
        }
        homeVM.loadBanners()
        homeVM.loadChannelList()
        // Any channel error disconnects first. A dialog follows only while the activity is alive:
        // messages starting with "is_user_expired" show the upgrade dialog, and all others show
        // the heartbeat dialog.
        App.app.appCache.channelManager.onErrorCallback = {
            homeVM.disconnect()
            if (!isFinishing && !isDestroyed) {
                if (it.startsWith("is_user_expired")) alertNeedUpgradeDialog() else homeVM.alertDisconnectByHeartbeatDialog()
            }
        }
    }

    fun showHomePageAd() {
    }

    /**
     * The equality check runs on the caller's thread before the hop to the UI thread, so a
     * repeated code is dropped. For example, a second onStarted finds 2 already stored and
     * returns. Calls to dealConnectionTip from elsewhere leave connectionState unchanged.
     */
    private fun updateConnectionState(state: Int, isRestore: Boolean = false) {
        if (connectionState == state) {
            return
        }
        connectionState = state
        runOnUiThread {
            checkConnectStatus()
            dealConnectionTip(state, isRestore = isRestore)
        }
    }

    /**
     * Starts the out-color animation only for state 2 (connected) and the in-color animation for
     * every other code.
     */
    private fun checkConnectStatus() {
        if (connectionState == 2) header_view.startOutColorAnimation() else header_view.startInColorAnimation()
    }

    /**
     * Touches views, so callers reach it on the main thread, through runOnUiThread or a receiver's
     * onReceive. isChecked is written only when it differs, and is true for 1 and 2. The button is
     * activated for state 2, or for any state when isRestore is true. Example: state 3 gives an
     * unchecked, inactive button, the "disconnecting" tip, a visible loading row and the
     * unprotected toolbar text.
     */
    fun dealConnectionTip(state: Int, content: String? = null, isRestore: Boolean = false) {
        if (state == 2) animation_view.startOutAnimation() else animation_view.startInAnimation()
        if (state == 2) header_view.startOutColorAnimation() else header_view.startInColorAnimation()
        connection_tip_switcher?.run {
            setText(connectTipText(state, content))
            invalidate()
        }
        btnConnection.isEnabled = true
        val isOnService = (state == 1 || state == 2)
        if (btnConnection.isChecked != isOnService) {
            btnConnection.isChecked = isOnService
        }
        if (isRestore) {
            btnConnection.isActivated = true
        } else {
            when (state) {
                2 -> btnConnection.isActivated = true
                else -> btnConnection.isActivated = false
            }
        }
        connect_loading_ll.visibility = when (state) {
            1, 3 -> View.VISIBLE
            else -> View.GONE
        }
        if (toolbar_state_tv != null) {
            toolbar_state_tv.setText(signProtectStatus(state))
            toolbar_state_tv.invalidate()
        }
    }

    // A "content" text sent with the state (the service's failure reason) replaces the state's own tip.
    private fun connectTipText(state: Int, content: String?): String = content ?: getString(when (state) {
        1 -> R.string.connecting
        2 -> R.string.connected
        3 -> R.string.disconnecting
        else -> R.string.disconnected
    })

    /**
     * Only code 2 counts as protected; every other code, including 1 (connecting), shows
     * unprotected.
     */
    private fun signProtectStatus(state: Int) = if (state == 2) R.string.status_protected else R.string.status_unprotected

    /**
     * Turns a Unit block into the Boolean listener by always returning true, which marks the menu
     * click as handled.
     */
    private fun MenuItem.safeSetOnMenuItemClickListener(block: () -> Unit) = setOnMenuItemClickListener { block(); true }

    /**
     * Runs after the toggle has changed, so a checked button means the user asked to connect.
     */
    fun checkAndStateService() {
        if (btnConnection.isChecked) {
            connect()
        } else {
            disconnect()
        }
    }

    private fun disconnect() {
        homeVM.disconnect()
    }

    /**
     * On success nothing is redrawn here; the connected state arrives later through the listeners.
     * On failure the error tips are shown, the flag is set for the next attempt, and the screen is
     * reset to disconnected.
     */
    private fun connect() {
        homeVM.connect(this, isNeedFilterChange) { res ->
            if (res.success) {
                return@connect
            }
            checkAndTipErrorInfo(res)
            homeVM.checkAndTipNeedVerifyEmailDialog(res)
            isNeedFilterChange = true
            dealConnectionTip(4)
        }
    }

    private fun sendFirebaseEvent(channel: Channel, channelName: String) {
    }

    private fun dealConnectStop(content: String? = null) {
        runOnUiThread {
            dealConnectionTip(4, content)
        }
    }

    fun dealChangingChannel() {
    }

    /**
     * On RESULT_OK from the channel list, the channel layout is refreshed with true.
     */
    private fun dealChannelLayoutClick() {
        openForResult<ChannelListActivity>(arrayOf(),
            callback = { resultCode: Int, _: Intent? ->
                if (resultCode == Activity.RESULT_OK) {
                    homeVM.updateChannelInfoLayout(true)
                }
            })
    }

    // Maps the "key" extra of the service broadcast to a connection tip state
    class ReceiveMessageHandler(activity: HomeActivity) : BroadcastReceiver() {
        /**
         * If the activity has been collected, get() returns null and every branch below does
         * nothing.
         */
        internal var mReference: SoftReference<HomeActivity> = SoftReference(activity)
        @SuppressLint("CheckResult")
        @Suppress("DeprecatedCallableAddReplaceWith")
        override fun onReceive(context: Context?, intent: Intent?) {
            val activity = mReference.get()
            // A missing "key" extra reads as 0. Any key not listed below, 0 included, leaves the
            // screen unchanged.
            val result: Int? = intent?.getIntExtra("key", 0)
            // Keys 11 and 31 map to connected; 12, 32 and 41 map to disconnected with the optional
            // "content" text as the tip; 100 maps to connecting and 101 to disconnecting. These
            // branches call dealConnectionTip directly, so connectionState keeps its old value.
            when (result) {
                11 -> {
                    activity?.isRunning = true
                    activity?.dealConnectionTip(2)
                }
                12 -> {
                    activity?.isRunning = false
                    val content = intent?.getStringExtra("content")
                    activity?.dealConnectionTip(4, content)
                }
                31 -> {
                    activity?.isRunning = true
                    activity?.dealConnectionTip(2)
                }
                32 -> {
                    activity?.isRunning = false
                    val content = intent?.getStringExtra("content")
                    activity?.dealConnectionTip(4, content)
                }
                41 -> {
                    activity?.isRunning = false
                    val content = intent?.getStringExtra("content")
                    activity?.dealConnectionTip(4, content)
                }
                100 -> {
                    activity?.dealConnectionTip(1)
                }
                101 -> {
                    activity?.dealConnectionTip(3)
                }
            }
        }
    }

    class ReceiveHandler(activity: HomeActivity) : Broadcasts.Receiver {
        internal var mReference: SoftReference<HomeActivity> = SoftReference(activity)

        @SuppressLint("CheckResult")
        override fun onProfileChanged() {
            val activity = mReference.get()
            activity?.launch {
            }
        }

        override fun onProfileLoaded() {
            val activity = mReference.get()
            activity?.launch {
            }
        }

        /**
         * The heartbeat is requested even when the activity reference has already been cleared.
         * The UI update runs in the activity's own coroutine scope.
         */
        override fun onStarted() {
            val activity = mReference.get()
            App.app.appCache.channelManager.getHeartbeat()
            activity?.launch {
                activity.updateConnectionState(2)
            }
        }

        /**
         * The cause string is not shown; every stop redraws the screen as disconnected (4).
         */
        override fun onStopped(cause: String?) {
            val activity = mReference.get()
            activity?.launch {
                activity.updateConnectionState(4)
            }
        }
    }

    /**
     * True only when the last code stored by updateConnectionState is 2. Tips drawn by
     * ReceiveMessageHandler do not change it.
     */
    val clashRunning: Boolean
        get() = connectionState == 2

    /**
     * IS_FROM_REGISTER is read in onCreate and also sent to LoginActivity. BROADCAST_CHANGE is the
     * only action ReceiveMessageHandler is registered for.
     */
    companion object {
        const val IS_FROM_REGISTER = "is_from_register"
        const val BROADCAST_CHANGE = "com.brivoto.vpn.BROADCAST_CHANGE"
    }
}
