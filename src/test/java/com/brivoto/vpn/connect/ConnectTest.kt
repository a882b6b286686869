/*
 * Drives the home screen's connection switch and the VPN service under Robolectric, and checks
 * what the tunnel and the Clash engine are set up with and how heartbeat results end a connection.
 * A test builds HomeActivity, answers the consent request that Home starts for result, and then
 * builds ClashVpnService from the service intent the app asked for, because Robolectric only
 * records service starts and does not run them. Channel state comes from the ChannelManager held
 * in the app cache, and its private heartbeat flags are read by reflection. A connection counts as
 * made only once the toolbar status reads protected, so the helpers wait on that text and not on
 * the click.
 */
package com.brivoto.vpn.connect

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextSwitcher
import android.widget.TextView
import clash.core.ClashCore
import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.service.ClashVpnService
import com.brivoto.vpn.device.TunnelDevice
import com.brivoto.vpn.manager.ChannelManager
import com.brivoto.vpn.network.ApiFactory
import com.brivoto.vpn.network.DomainProvider
import com.brivoto.vpn.repo.getApiService
import com.brivoto.vpn.repo.UserRepository
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.widget.BrivotoSwitchButton
import com.brivoto.vpn.ui.widget.dialog.UpgradeTipDialog
import com.brivoto.vpn.ui.widget.dialog.VerifyEmailTipDialog
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * Most tests set preferences and sign in before building Home, so the screen starts with that
 * channel and account and nothing changes under it afterwards.
 */
class ConnectTest : AppTest() {

    /**
     * A getter rather than a stored value, so each read returns whatever ChannelManager the app
     * cache holds at that moment.
     */
    private val channels get() = App.app.appCache.channelManager

    private fun home(): HomeActivity {
        // setup() runs create, start and resume, so Home is visible and interactive when this
        // returns.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waiting for a non-empty channel list keeps a tap on the switch from racing the channel
        // fetch.
        waitFor { channels.channels.isNotEmpty() }
        return home
    }

    private fun switch(home: HomeActivity) = home.findViewById<BrivotoSwitchButton>(R.id.btnConnection)

    /** The user lets the state animation play out before the next tap. */
    private fun watch() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    /**
     * The tip last written. Robolectric's ShadowViewAnimator keeps the shown child apart from
     * ViewSwitcher's own index, so under it TextSwitcher.setText always writes getNextView().
     */
    private fun tip(home: HomeActivity) =
        (home.findViewById<TextSwitcher>(R.id.connection_tip_switcher).nextView as TextView).text.toString()

    /**
     * The toolbar state text is the signal connect() and the disconnect checks wait on.
     */
    private fun status(home: HomeActivity) = home.findViewById<TextView>(R.id.toolbar_state_tv).text.toString()

    /** Answers the system's VPN consent dialog. */
    private fun consent(home: HomeActivity, resultCode: Int) {
        // Robolectric records activities that are started for result; the consent screen is one
        // such request, and it is polled until Home has made it.
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitFor { request = shadowOf(home).nextStartedActivityForResult; request != null }
        // Delivers the answer to Home the way the system would once the consent screen closes,
        // with no result data.
        shadowOf(home).receiveResult(request!!.intent, resultCode, null)
    }

    /** Android starts the service the app asked for. */
    private fun startedService(): ServiceController<ClashVpnService> {
        // Takes the oldest recorded startService intent, which must target ClashVpnService.
        val start = shadowOf(App.app).nextStartedService
        assertEquals(ClashVpnService::class.java.name, start.component!!.className)
        // Building from the recorded intent gives the service the extras the app sent;
        // startCommand(0, 1) passes no flags and start id 1, and after it the tests expect the
        // tunnel and the engine to be up.
        return Robolectric.buildService(ClashVpnService::class.java, start).create().startCommand(0, 1)
    }

    private fun connect(home: HomeActivity): ServiceController<ClashVpnService> {
        // The order is click, consent, service: the switch asks for consent first, and the first
        // test shows that without an OK result no service is requested.
        switch(home).performClick()
        consent(home, Activity.RESULT_OK)
        val service = startedService()
        waitFor { status(home) == home.getString(R.string.status_protected) }
        return service
    }

    private fun signIn(email: String) {
        // Unlike newUser in the account steps, the registration result is not checked, so an email
        // that already exists still goes on to log in.
        val users = UserRepository()
        users.register(email, "password1").blockingFirst()
        users.saveAndUpdateAccount(users.login(email, "password1").blockingFirst().data!!, email)
    }

    /**
     * Looked up on each read, like channels.
     */
    private val connectivity get() = App.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The phone's network: null is none. */
    private fun network(info: NetworkInfo?) = shadowOf(connectivity).setActiveNetworkInfo(info)

    /** The manager's private timer state, which has no other reading. */
    private fun flag(name: String) = ChannelManager::class.java.getDeclaredField(name).let {
        // The field is private, so access must be opened first; getBoolean throws if the field is
        // not a primitive boolean.
        it.isAccessible = true
        it.getBoolean(channels)
    }

    @Test
    fun connectsAndDisconnectsFreeChannelFromHomeSwitch() {
        // Proxy apps are on and bypass is off, so the list, one package per line, names the apps
        // routed through the tunnel.
        App.app.appPreferences.isProxyApps = true
        App.app.appPreferences.proxyApps = "com.android.chrome\norg.mozilla.firefox"
        // Chrome is installed, Firefox is not
        shadowOf(App.app.packageManager).installPackage(PackageInfo().apply {
            // The PackageInfo needs an ApplicationInfo for the package manager to report Chrome as
            // installed; Firefox is left out to show that uninstalled entries are dropped.
            packageName = "com.android.chrome"
            applicationInfo = ApplicationInfo().also { it.packageName = packageName }
        })
        val home = home()
        // Refused consent: the switch goes back off and nothing starts
        switch(home).performClick()
        consent(home, Activity.RESULT_CANCELED)
        // A refused consent turns the switch off again.
        waitFor { !switch(home).isChecked }
        assertNull(shadowOf(App.app).nextStartedService)
        shadowOf(App.app).nextStoppedService // the switch going off asks for a stop of what never ran

        val service = connect(home)
        assertEquals(home.getString(R.string.connected), tip(home))
        assertTrue(switch(home).isChecked && ClashCore.isRunning && TunnelDevice.open)
        // The engine config is JSON, and its Rule array holds Clash rule strings in order.
        val config = JsonParser.parseString(ClashCore.config).asJsonObject
        val rules = config.getAsJsonArray("Rule").map { it.asString }
        // The API domains go direct, ahead of the routing rules
        assertEquals(DomainProvider.getAllDomainList().size, rules.takeWhile { it.startsWith("DOMAIN,") && it.endsWith(",DIRECT") }.size)
        assertTrue("DOMAIN,api.brivoto.example,DIRECT" in rules)
        // The routing list ends with MATCH,Auto, which sends all traffic no earlier rule caught to
        // the group Auto.
        assertEquals(listOf("DOMAIN-KEYWORD,momo,DIRECT", "DOMAIN-SUFFIX,ad.com,REJECT", "GEOIP,CN,DIRECT", "MATCH,Auto"), rules.takeLast(4))
        // The free group's smart entry connects by group: both free servers, tested by the engine
        assertTrue(config.get("data").asString.contains("- \"Free - US Free\"\n      - \"Free - Japan Free\""))
        // The app itself comes first, then the installed entries of the proxy list; Firefox is
        // absent because it is not installed.
        assertEquals(listOf(home.packageName, "com.android.chrome"), TunnelDevice.allowedApps)

        watch()
        switch(home).performClick()
        // Switching off goes through stopService, which Robolectric only records; destroy() on the
        // next line is what runs the service's teardown.
        assertEquals(ClashVpnService::class.java.name, shadowOf(App.app).nextStoppedService.component!!.className)
        service.destroy()
        waitFor { status(home) == home.getString(R.string.status_unprotected) }
        assertEquals(home.getString(R.string.disconnected), tip(home))
        assertFalse(switch(home).isChecked || ClashCore.isRunning || TunnelDevice.open)
    }

    @Test
    fun globalSmartEntryConnectsTheChannelsTheUserMayUse() {
        signIn("global@mail.example")
        App.app.appPreferences.isNeedChoiceFreeChannel = false
        // -2 is the global smart entry, as the title check below shows.
        App.app.appPreferences.channelId = -2
        val home = home()
        assertEquals("Smart Connect - Global", home.findViewById<TextView>(R.id.tv_channel_info).text.toString())
        val service = connect(home)
        assertEquals(home.getString(R.string.connected), tip(home))
        val free = JsonParser.parseString(ClashCore.config).asJsonObject.get("data").asString
        // An unpaid account's global entry lists the free group's two servers and nothing from
        // Premium.
        assertTrue(free.contains("- \"Free - US Free\"\n      - \"Free - Japan Free\"\n") && !free.contains("Premium"))
        service.destroy()
        // A paid user's global entry takes in the paid groups too
        api.makePaid("global@mail.example", System.currentTimeMillis() / 1000 + 3600)
        // Asks for the current channel's config again without reconnecting, so the answer reflects
        // the account's new paid state.
        val all = channels.getChannelConfigById(channels.getCurrentChannel()!!).blockingFirst().data!!
        assertTrue(all.contains("- \"Free - Japan Free\"\n      - \"Premium - US West\"") && all.contains("- \"Streaming - US Stream\""))
    }

    @Test
    fun aReopenedHomeShowsTheRunningVpnAndSwitchesItOff() {
        // The controller is kept so this first Home can later be paused, stopped and destroyed.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val first = controller.get()
        assertEquals(first.getString(R.string.status_unprotected), status(first))
        assertEquals(first.getString(R.string.disconnected), tip(first))
        val service = connect(first)
        // Back closes Home and leaves the VPN running; the launcher opens a new Home on it
        controller.pause().stop().destroy()
        val home = home()
        assertEquals(home.getString(R.string.status_protected), status(home))
        assertEquals(home.getString(R.string.connected), tip(home))
        assertTrue(switch(home).isChecked)
        // No new start is recorded: the reopened Home shows the running state instead of
        // connecting again.
        assertNull(shadowOf(App.app).nextStartedService)

        watch()
        switch(home).performClick()
        assertEquals(ClashVpnService::class.java.name, shadowOf(App.app).nextStoppedService.component!!.className)
        service.destroy()
        waitFor { tip(home) == home.getString(R.string.disconnected) }
        // The API was told: this device has no connection left
        waitFor { !ApiFactory.getApiService().heartbeat().blockingFirst().body()!!.data.isDeviceActive }
    }

    @Test
    fun paidChannelForExpiredUserOffersUpgradeAndEmailCheck() {
        signIn("new@mail.example")
        App.app.appPreferences.isNeedChoiceFreeChannel = false
        // Id 1 is a channel in the Premium group, a paid channel this new account may not use.
        App.app.appPreferences.channelId = 1
        val home = home()
        switch(home).performClick()
        // Both dialogs appear for the unpaid account, and neither the service nor the engine
        // starts.
        waitFor { ShadowDialog.getShownDialogs().any { it is VerifyEmailTipDialog } }
        assertTrue(ShadowDialog.getShownDialogs().any { it is UpgradeTipDialog })
        assertFalse(switch(home).isChecked)
        assertNull(shadowOf(App.app).nextStartedService)
        assertFalse(ClashCore.isRunning)
    }

    @Test
    fun serviceAppliesBypassListAndGlobalRouting() {
        App.app.appPreferences.globalRouting = true
        App.app.appPreferences.isProxyApps = true
        // Bypass mode: the listed apps are kept out of the tunnel instead of routed into it.
        App.app.appPreferences.isProxyAppsBypass = true
        App.app.appPreferences.proxyApps = "com.android.chrome\norg.mozilla.firefox"
        // The remote config text is expected verbatim in the engine config's data.
        App.app.appPreferences.remoteConfig = "proxies: []"
        shadowOf(App.app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.chrome"
            applicationInfo = ApplicationInfo().also { it.packageName = packageName }
        })
        // Built without an intent, straight from the saved preferences, with no Home and no
        // consent step.
        val service = Robolectric.buildService(ClashVpnService::class.java).create().startCommand(0, 1)
        // Neither Alipay (always bypassed) nor Firefox is installed; Chrome still bypasses
        assertEquals(listOf("com.android.chrome"), TunnelDevice.disallowedApps)
        // With a bypass list only disallowedApps is set, and allowedApps stays null.
        assertNull(TunnelDevice.allowedApps)
        val config = JsonParser.parseString(ClashCore.config).asJsonObject
        val rules = config.getAsJsonArray("Rule").map { it.asString }
        // Global routing drops the routing rules: apart from the direct API domains, only the
        // final MATCH is left.
        assertTrue(rules.dropLast(1).all { it.startsWith("DOMAIN,") && it.endsWith(",DIRECT") })
        assertEquals("MATCH,Auto", rules.last())
        assertEquals("proxies: []", config.get("data").asString)
        service.destroy()
    }

    @Test
    fun heartbeatFailuresRetryToLimitThenDisconnect() {
        val home = home()
        val service = connect(home)
        // The start's heartbeat succeeded: the regular poll runs
        waitFor { flag("mIsPolling") }
        val online = connectivity.activeNetworkInfo
        val errors = mutableListOf<String>()
        // Wraps the existing callback so each error is recorded while the app still reacts to it;
        // the !! expects connect() to have set a callback.
        val onError = channels.onErrorCallback!!
        channels.onErrorCallback = { errors += it; onError(it) }

        network(null)
        // With no active network each heartbeat fails, and 300 ms is let pass between calls; after
        // four failures the manager is retrying and has stopped polling.
        repeat(4) { channels.getHeartbeat(); settle(300) }
        assertTrue(flag("mIsErrorReTrying") && !flag("mIsPolling"))
        // Back online: a success ends the retrying and clears the failure count
        network(online)
        channels.getHeartbeat()
        // One successful heartbeat brings polling back and ends the retrying.
        waitFor { flag("mIsPolling") && !flag("mIsErrorReTrying") }
        network(null)
        repeat(4) { channels.getHeartbeat(); settle(300) }
        // Four more failures after the reset still report nothing, because the count started over
        // and the limit is not reached.
        assertEquals(emptyList<String>(), errors)
        // The fifth failure in a row comes from the retry timer, 10 s on
        waitFor(15_000) { errors.isNotEmpty() }
        // A single error, the network-state message, is reported once.
        assertEquals(listOf(home.getString(R.string.error_http_net_state_error)), errors)
        assertEquals(home.getString(R.string.check_disconnect_by_heartbeat),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Giving up after the limit asks the service to stop.
        assertEquals(ClashVpnService::class.java.name, shadowOf(App.app).nextStoppedService.component!!.className)
        // Both flags are cleared once the connection has been ended.
        assertFalse(flag("mIsErrorReTrying") || flag("mIsPolling"))
        service.destroy()
    }

    @Test
    fun heartbeatOfExpiredPlanDisconnectsAndOffersUpgrade() {
        signIn("paid@mail.example")
        App.app.appPreferences.isNeedChoiceFreeChannel = false
        App.app.appPreferences.channelId = 2
        val home = home()
        // Five seconds of paid time in Unix seconds, short enough to run out during the test.
        val paidUntil = System.currentTimeMillis() / 1000 + 5
        api.makePaid("paid@mail.example", paidUntil)
        val service = connect(home)
        // Id 2 is the Germany server in the Premium group, so its name appears in the engine
        // config.
        assertTrue(ClashCore.config!!.contains("Germany"))
        // The plan runs out while connected; the next heartbeat reports it
        while (System.currentTimeMillis() / 1000 <= paidUntil) settle(200)
        // Called directly so the test does not have to wait for the poll interval.
        channels.getHeartbeat()
        waitFor { ShadowDialog.getShownDialogs().any { it is UpgradeTipDialog } }
        assertEquals(ClashVpnService::class.java.name, shadowOf(App.app).nextStoppedService.component!!.className)
        service.destroy()
        waitFor { !switch(home).isChecked }
    }
}
