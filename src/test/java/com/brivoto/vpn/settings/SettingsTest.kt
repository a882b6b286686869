/*
 * Exercises the settings screens: SettingsActivity opened from HomeActivity's drawer, the per-app
 * proxy picker it starts for a result, the backup-domain check on leaving, the fuzzy-search rule,
 * the linked proxy and bypass switches, the logs screen, the broken-APK screen and the engine
 * settings screens. Each test reads and writes the shared App.app.appPreferences. A screen started
 * by another is reached by taking the intent the parent started and launching it, so each step
 * relies on what the previous one left behind.
 */
package com.brivoto.vpn.settings

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.ApkBrokenActivity
import com.brivoto.vpn.clash.LogsActivity
import com.brivoto.vpn.clash.SettingsActivity
import com.brivoto.vpn.clash.SettingsBehaviorActivity
import com.brivoto.vpn.clash.SettingsInterfaceActivity
import com.brivoto.vpn.clash.SettingsNetworkActivity
import com.brivoto.vpn.clash.common.utils.getIntent
import com.brivoto.vpn.clash.design.view.CommonUiLayout
import com.brivoto.vpn.clash.remote.Broadcasts
import com.brivoto.vpn.fuzzysearch.DefaultFuzzySearchRule
import com.brivoto.vpn.fuzzysearch.PinyinUtil
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.peer_app_proxy.PeerAppProxyActivity
import com.brivoto.vpn.util.languageTAG
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.kyleduo.switchbutton.SwitchButton
import com.orhanobut.logger.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class SettingsTest : AppTest() {

    /**
     * A getter, so each use reads App.app.appPreferences again instead of holding one instance.
     */
    private val prefs get() = App.app.appPreferences

    /** Opens the home drawer's item and returns the screen it starts. */
    private fun <T : android.app.Activity> fromDrawer(item: Int): T {
        // A new HomeActivity is built on each call; the menu action must start an activity, and !!
        // fails the test if none was started.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return launch(nextStarted()!!)
    }

    /**
     * Clicks the toolbar's first ImageButton child, taken as its navigation button; first throws
     * if there is none.
     */
    private fun Toolbar.tapNavigation() =
        (0 until childCount).map { getChildAt(it) }.first { it is ImageButton }.performClick()

    /**
     * Searches depth-first and returns the first Snackbar.SnackbarLayout under v, or null if none
     * is attached, which tells whether a snackbar shows.
     */
    private fun snackbar(v: View): Snackbar.SnackbarLayout? =
        v as? Snackbar.SnackbarLayout ?: (v as? android.view.ViewGroup)?.let { g ->
            (0 until g.childCount).asSequence().mapNotNull { snackbar(g.getChildAt(it)) }.firstOrNull()
        }

    @Test
    fun settingsFromDrawerSavesRoutingLogLevelPerAppProxyAndDomain() {
        val settings = fromDrawer<SettingsActivity>(R.id.action_settings)
        // The click toggles the stored value, so the result is compared with the value read before
        // it rather than a fixed one.
        val routing = prefs.globalRouting
        settings.findViewById<View>(R.id.switchGlobalRouting).performClick()
        assertEquals(!routing, prefs.globalRouting)

        val spinner = settings.findViewById<Spinner>(R.id.spinner)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.logLevelCl).visibility)
        settle(100) // the initial selection reports first
        // Picks whichever of error and info differs from the stored level, so the selection is a
        // real change: a stored error gives info.
        val level = if (prefs.logLevel == "error") "info" else "error"
        spinner.setSelection(settings.resources.getStringArray(R.array.log_level_array).indexOf(level))
        assertEquals(level, prefs.logLevel)

        val status = settings.findViewById<TextView>(R.id.peerAppProxyStatusTv)
        assertEquals(settings.getString(R.string.off), status.text)
        // The row starts the picker for a result, read back from the shadow once queued work has
        // run.
        settings.findViewById<View>(R.id.peerAppProxyCl).performClick()
        settle(100)
        val started = shadowOf(settings).nextStartedActivityForResult
        val picker = launch<PeerAppProxyActivity>(started.intent)
        picker.findViewById<View>(R.id.onSwitch).performClick()
        picker.onBackPressed()
        // Robolectric does not pass the picker's result to the separately built settings screen,
        // so the result code is delivered by hand; the status then reads on.
        shadowOf(settings).receiveResult(started.intent, shadowOf(picker).resultCode, null)
        assertEquals(settings.getString(R.string.on), status.text)

        settings.findViewById<EditText>(R.id.backupDomainEt).setText(" https://api. example.com ")
        settings.findViewById<Toolbar>(R.id.toolbar).tapNavigation()
        assertTrue(settings.isFinishing)
        assertEquals("https://api.example.com", prefs.backupDomain)
    }

    @Test
    fun backupDomainInvalidKeepsPageOpenEmptyIsSaved() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val field = settings.findViewById<EditText>(R.id.backupDomainEt)
        // Invalid text is put back without spaces, with the cursor at its end; a toast is shown,
        // the screen stays open and the stored domain keeps its earlier value.
        field.setText(" not a url ")
        settings.onBackPressed()
        assertEquals("notaurl", field.text.toString())
        assertEquals(field.length(), field.selectionStart)
        assertEquals(settings.getString(R.string.invalid_server_address), ShadowToast.getTextOfLatestToast())
        assertFalse(settings.isFinishing)
        assertEquals(api.url(), prefs.backupDomain)

        // Blank input counts as clearing the domain: the screen closes and an empty string is
        // stored.
        field.setText("   ")
        settings.onBackPressed()
        assertTrue(settings.isFinishing)
        assertEquals("", prefs.backupDomain)
    }

    @Test
    fun fuzzySearchMatchesLabelPinyinAndInitials() {
        val rule = DefaultFuzzySearchRule()
        val keys = PinyinUtil.getPinYinList("QQ邮箱")
        assertEquals(listOf("qqyouxiang", "qqyx"), keys)
        // A query matches the label or any key, ignoring case and surrounding spaces: 邮 hits the
        // label, YouXiang the full pinyin, and " yx " once trimmed is part of qqyx.
        for (query in listOf("邮", "qq", "YouXiang", "qqyx", " yx ")) assertTrue(query, rule.accept(query, "QQ邮箱", keys))
        // wx is in neither the label nor its keys, so it is rejected.
        assertFalse(rule.accept("wx", "QQ邮箱", keys))
        // For a Latin label a plain substring also matches.
        assertTrue(rule.accept("tube", "YouTube", PinyinUtil.getPinYinList("YouTube")))
    }

    @Test
    fun proxyAndBypassSwitchesAreLinkedOnBothScreens() {
        val picker = Robolectric.buildActivity(PeerAppProxyActivity::class.java).setup().get()
        val on = picker.findViewById<SwitchButton>(R.id.onSwitch)
        // On both screens bypass implies proxying: turning bypass on also turns proxying on, and
        // turning proxying off clears both, in the switches and in the shared preferences.
        picker.findViewById<View>(R.id.bypassSwitch).performClick()
        assertTrue(on.isChecked && prefs.isProxyApps && prefs.isProxyAppsBypass)
        on.performClick()
        assertFalse(picker.findViewById<SwitchButton>(R.id.bypassSwitch).isChecked || prefs.isProxyApps || prefs.isProxyAppsBypass)

        // The network screen starts with both preferences off, as the picker left them, and must
        // link its switches the same way.
        val network = Robolectric.buildActivity(SettingsNetworkActivity::class.java).setup().get()
        val proxyApps = network.findViewById<SwitchCompat>(R.id.settings_proxy_apps)
        val bypass = network.findViewById<SwitchCompat>(R.id.settings_proxy_apps_bypass)
        bypass.performClick()
        assertTrue(proxyApps.isChecked && prefs.isProxyApps && prefs.isProxyAppsBypass)
        proxyApps.performClick()
        assertFalse(bypass.isChecked || prefs.isProxyApps || prefs.isProxyAppsBypass)
    }

    @Test
    fun logsShowEmptyStateThenNewestLogFromDrawer() {
        // With the logger folder deleted, the logs screen has no file to show and must show its
        // empty view.
        File(App.app.filesDir, "logger").deleteRecursively()
        val empty = launch<LogsActivity>(LogsActivity::class.getIntent())
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.logs_empty).visibility)

        Logger.t("SettingsTest").i("marker line")
        // Polls until a file in the folder holds the marker, so the screen opened next has a log
        // to list.
        waitFor { File(App.app.filesDir, "logger").listFiles()?.any { it.readText().contains("marker line") } == true }
        val logs = fromDrawer<LogsActivity>(R.id.action_logs)
        assertEquals(View.GONE, logs.findViewById<View>(R.id.logs_empty).visibility)
        val list = logs.findViewById<RecyclerView>(R.id.logs_list)
        // The tag given to Logger.t appears after a Brivoto- prefix, following the level letter.
        assertTrue(texts(list).any { it.contains("I/Brivoto-SettingsTest: marker line") })
    }

    @Test
    fun apkBrokenShowsDescriptionAndOptionsOpenTheirLinks() {
        val broken = Robolectric.buildActivity(ApkBrokenActivity::class.java).setup().get()
        assertTrue(broken.findViewById<TextView>(R.id.text).text.startsWith("This copy of the app is incomplete"))
        // The mask gives zero, so the broken-APK screen shows no up arrow.
        assertEquals(0, broken.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        val options = broken.findViewById<CommonUiLayout>(R.id.commonUi)
        // Each option row is clicked in turn and must start an ACTION_VIEW intent, so the rows'
        // order must match the order of the expected URLs.
        val urls = (0 until options.childCount).map {
            options.getChildAt(it).performClick()
            nextStarted()!!.also { i -> assertEquals(Intent.ACTION_VIEW, i.action) }.dataString
        }
        assertEquals(listOf(R.string.about_split_apks_url, R.string.google_play_url, R.string.github_releases_url)
            .map { broken.getString(it) }, urls)
    }

    @Test
    fun engineSettingsScreensOpenFromSettingsAndSaveTheirPreferences() {
        // Preset values the engine screens must reflect: routing on and log level warning.
        prefs.globalRouting = true
        prefs.logLevel = "warning"
        val settings = fromDrawer<SettingsActivity>(R.id.action_settings)
        // Clicks a row and returns the intent it started; !! fails the test if nothing was
        // started.
        fun open(row: Int): Intent { settings.findViewById<View>(row).performClick(); return nextStarted()!! }
        val network = open(R.id.settingsNetworkTv)
        assertEquals(SettingsNetworkActivity::class.java.name, network.component!!.className)
        // The controller is kept so the screen is read again through controller.get() after the
        // engine state changes.
        val controller = Robolectric.buildActivity(SettingsNetworkActivity::class.java, network).setup()
        val routing = controller.get().findViewById<SwitchCompat>(R.id.settings_global_routing)
        assertTrue(routing.isChecked && routing.isEnabled)
        assertNull(snackbar(controller.get().rootView))
        routing.performClick()
        assertFalse(prefs.globalRouting)
        // Marking the engine started must disable the routing switch and show an
        // options_unavailable snackbar; the finally block reports it stopped even if a check
        // fails, and the switch must then be enabled again.
        Broadcasts.started()
        try {
            waitFor { snackbar(controller.get().rootView) != null }
            val running = controller.get()
            assertFalse(running.findViewById<View>(R.id.settings_global_routing).isEnabled)
            assertEquals(listOf(running.getString(R.string.options_unavailable)), texts(snackbar(running.rootView)!!))
        } finally {
            Broadcasts.stopped(null)
        }
        waitFor { controller.get().findViewById<View>(R.id.settings_global_routing).isEnabled }

        val behavior: SettingsBehaviorActivity = launch(open(R.id.settingsBehaviorTv))
        val spinner = behavior.findViewById<Spinner>(R.id.settings_log_level)
        // The spinner opens on the stored level, and selecting index 0 must write that item back
        // to logLevel.
        assertEquals("warning", spinner.selectedItem)
        spinner.setSelection(0)
        assertEquals(spinner.selectedItem, prefs.logLevel)

        val ui: SettingsInterfaceActivity = launch(open(R.id.settingsInterfaceTv))
        assertEquals(languageTAG(), ui.findViewById<TextView>(R.id.settings_language).text.toString())
    }
}
