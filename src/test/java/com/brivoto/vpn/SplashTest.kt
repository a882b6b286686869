/*
 * Drives the splash screen and checks where it routes. A first run goes to the guide. A later run
 * with no login goes to login for a result and then to home. A saved login goes straight home. An
 * install flagged as needing splits goes to the broken-install screen. Each test builds
 * SplashActivity fresh and lets the looper run until the splash finishes, then reads the intent it
 * started. The second test carries state between its two launches: the login saved in the first
 * pass is what sends the second splash straight home.
 */
package com.brivoto.vpn

import android.os.Bundle
import android.widget.TextView
import com.brivoto.vpn.account.newUser
import com.brivoto.vpn.account.returnResult
import com.brivoto.vpn.account.started
import com.brivoto.vpn.account.tap
import com.brivoto.vpn.account.type
import com.brivoto.vpn.clash.ApkBrokenActivity
import com.brivoto.vpn.ui.guide.GuideActivity
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SplashTest : AppTest() {

    @Test
    fun startsFromLauncherWithLogoThenGuide() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(splash.getString(R.string.app_name), splash.findViewById<TextView>(R.id.tv_logo_text).text)
        // Routing happens asynchronously, so the looper runs until the splash marks itself
        // finishing, and only then is the started intent read.
        waitFor { splash.isFinishing }
        assertEquals(GuideActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun afterFirstRunLogsInForResultThenHomeAndOnceLoggedInGoesStraightHome() {
        // Clearing the first-run flag is what sends this splash to login instead of the guide.
        App.app.appPreferences.isFirstLoginApp = false
        newUser("sam@example.com")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val toLogin = started()
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        val login = launch<LoginActivity>(toLogin)
        login.type(R.id.et_account, "sam@example.com")
        login.type(R.id.et_password, "password1")
        login.tap(R.id.bt_login)
        returnResult(splash, toLogin, login)
        waitFor { splash.isFinishing }
        assertEquals(HomeActivity::class.java.name, started().component!!.className)

        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { again.isFinishing }
        assertEquals(HomeActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun anInstallWithoutItsRequiredSplitsOpensTheBrokenInstallScreen() {
        // Marking the installed package as requiring splits makes the splash treat the install as
        // broken. The check runs during setup, so isFinishing is asserted at once with no waitFor.
        shadowOf(App.app.packageManager).getInternalMutablePackageInfo(App.app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("com.android.vending.splits.required", true) }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        assertEquals(ApkBrokenActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
