/*
 * Shows the cached channel list in a RecyclerView and lets the user pick a channel, which is
 * stored as the current channel before the screen finishes with RESULT_OK. ChannelListVM builds
 * the adapter items and refreshes the cache from the network on swipe. After a refresh it calls
 * loadChannelListFromCache to redraw the list. Picking a non-free channel while logged out starts
 * login instead of selecting it.
 */
package com.brivoto.vpn.ui.channel_list

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.angcyo.dsladapter.DslAdapter
import com.google.android.material.appbar.AppBarLayout
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.repo.model.Channel
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.common.ForResultFragment
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.ui.setTranslucent
import com.brivoto.vpn.util.gotoWebBuy
import com.brivoto.vpn.util.isLogin
import com.brivoto.vpn.util.throttleClicks

class ChannelListActivity : BaseActivity() {
    override fun setTranslucent() {
        window.setTranslucent()
    }

    private lateinit var dslAdapter: DslAdapter
    /**
     * Holds -1 until initData copies the current channel id from the channel manager.
     */
    var selectedChannelId: Int = -1
    private val channelListVM: ChannelListVM = ChannelListVM(this)

    private fun initData() {
        selectedChannelId = App.app.appCache.channelManager.getCurrentChannelId()
        loadChannelListFromCache()
    }

    private fun initView() {
        setToolbar(
            findViewById<Toolbar>(R.id.toolbar),
            findViewById<FrameLayout>(R.id.frameTitle),
            appbarLayout = findViewById<AppBarLayout>(R.id.appbar_layout),
            isShowDivider = false
        )

        dslAdapter = DslAdapter()

        findViewById<RecyclerView>(R.id.rv).adapter = dslAdapter
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
        // Pulling down refetches channels from the remote; flushChannel's subscriber turns the
        // spinner off whatever the outcome.
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener {
            channelListVM.flushChannel()
        }
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setColorSchemeResources(R.color.light_text_color)

        // Clicks on the guide frame are throttled; getWebUrl gets the loading view and hands the
        // URL it yields to gotoWebBuy.
        findViewById<FrameLayout>(R.id.frame_layout_guide).throttleClicks {
            getWebUrl(findViewById<LinearLayout>(R.id.loading_state_ll)) {
                gotoWebBuy(it)
            }
        }
    }

    /**
     * Selection goes through only for free channels or for logged-in users; otherwise login is
     * started and the method returns without changing the current channel or finishing.
     */
    fun dealSelectChannelAndFinish(channel: Channel) {
        if (channel.isFree.not()) {
            if (isLogin(App.app).not()) {
                // Open the login screen through a headless fragment that waits for its result
                val fragment = ForResultFragment()
                fragment.params = arrayOf()
                // The login result is ignored, so after logging in the user must tap the channel
                // again to select it.
                fragment.callback = { _, _ ->

                }
                fragment.target = LoginActivity::class.java
                supportFragmentManager.beginTransaction().add(fragment, "forResult").commitAllowingStateLoss()
                return
            }
        }

        // Any completed pick clears isNeedChoiceFreeChannel.
        if (App.app.appPreferences.isNeedChoiceFreeChannel) {
            App.app.appPreferences.isNeedChoiceFreeChannel = false
        }

        App.app.appCache.channelManager.setCurrentChannel(channel)

        setResult(RESULT_OK)
        finish()
    }

    fun loadChannelListFromCache() {
        // Replaces every adapter item with a fresh build from the channel manager's cache; runs on
        // start and after each non-empty successful refresh.
        dslAdapter.resetItem(channelListVM.buildDslListItems())
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_list)
        // initView must run before initData, because initData calls loadChannelListFromCache,
        // which uses the lateinit dslAdapter and would throw if it were not yet assigned.
        initView()
        initData()
    }
}
