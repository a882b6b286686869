/*
 * Covers the login screen, the guide that leads to it, and the layout of the password screens on a
 * small phone. A login with an account created on the test API must finish with RESULT_OK. It must
 * save a Bearer token, its expiry and the account id, and clear the first-run flag. Each bad input
 * must stop at a local tip, while a wrong password comes back as the server's message. The guide
 * test chains screens by hand: each started intent is launched and driven, and its result is
 * handed back to the guide with returnResult, which is what makes the guide start the next screen.
 */
package com.brivoto.vpn.account

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.ui.change_password.ChangePasswordActivity
import com.brivoto.vpn.ui.guide.GuideActivity
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.ui.register.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class LoginTest : AppTest() {

    @Test
    fun logsInSavesTheAccountAndReturnsOk() {
        newUser("ann@example.com")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.et_account, "ann@example.com")
        login.type(R.id.et_password, "password1")
        login.tap(R.id.bt_login)
        // Login answers asynchronously, so the looper runs until the screen finishes before its
        // result code and the saved preferences are read.
        waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        val prefs = App.app.appPreferences
        assertTrue(prefs.token!!.startsWith("Bearer "))
        // The expiry is compared in epoch seconds and must lie in the future.
        assertTrue(prefs.accountTokenExpireTime > System.currentTimeMillis() / 1000)
        assertEquals("ann@example.com", prefs.accountId)
        assertFalse(prefs.isFirstLoginApp)
    }

    @Test
    fun eachBadInputShowsItsTipAndSendsNothing() {
        newUser("bob@example.com")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Retypes both fields, submits with the done action on the password field and reads the
        // tip shown. The same activity is reused, so each case overwrites the last.
        fun tipFor(account: String, password: String): String? {
            login.type(R.id.et_account, account)
            login.type(R.id.et_password, password)
            login.done(R.id.et_password)
            return login.errorTip
        }
        assertEquals(login.getString(R.string.please_input_your_email), tipFor("", "password1"))
        assertEquals(login.getString(R.string.please_input_your_password), tipFor("bob@example.com", ""))
        // bob@example is rejected by the local email check.
        assertEquals(login.getString(R.string.email_format_incorrect_tip), tipFor("bob@example", "password1"))
        // Passwords of 7 characters (pass123) and 21 characters are both rejected, while the
        // 9-character password1 is accepted, so the allowed length lies between these.
        assertEquals(login.getString(R.string.password_format_incorrect_tip), tipFor("bob@example.com", "pass123"))
        assertEquals(login.getString(R.string.password_format_incorrect_tip), tipFor("bob@example.com", "p".repeat(21)))
        // A well-formed but wrong password passes every local check. The tip later shown is the
        // server's own text, the screen stays open and no token is saved.
        tipFor("bob@example.com", "password9")
        waitFor { login.errorTip == "wrong email or password" }
        assertFalse(login.isFinishing)
        assertNull(App.app.appPreferences.token)
    }

    @Test
    fun guidePagesThenSignUpOrGoToLoginReachHome() {
        newUser("gus@example.com")
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        // The guide has three pages, and the dots indicator has one dot per page.
        assertEquals(3, guide.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals(3, (guide.findViewById<ViewGroup>(R.id.dots_indicator).getChildAt(0) as ViewGroup).childCount)

        // Sign up -> "Log in" link -> login -> Home
        guide.tap(R.id.bt_register)
        val toRegister = started()
        assertEquals(RegisterActivity::class.java.name, toRegister.component!!.className)
        val register = launch<RegisterActivity>(toRegister)
        // The register screen's login link returns to the guide rather than opening login itself;
        // the guide then starts LoginActivity.
        register.findViewById<TextView>(R.id.tv_spannable).tapLink()
        returnResult(guide, toRegister, register)
        val toLogin = started()
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        val login = launch<LoginActivity>(toLogin)
        login.type(R.id.et_account, "gus@example.com")
        login.type(R.id.et_password, "password1")
        login.tap(R.id.bt_login)
        returnResult(guide, toLogin, login)
        assertEquals(HomeActivity::class.java.name, started().component!!.className)
        // Once login is handed back, the guide starts Home and finishes.
        assertTrue(guide.isFinishing)

        // A fresh guide: sign up a new account, which logs in at once -> Home
        val guide2 = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        guide2.tap(R.id.bt_register)
        val toRegister2 = started()
        val register2 = launch<RegisterActivity>(toRegister2)
        register2.type(R.id.et_account, "gia@example.com")
        register2.type(R.id.et_password, "password1")
        // Registering a new address logs in at once. Home starts with is_from_register set, and
        // the new account id is saved with no login screen in between.
        register2.tap(R.id.bt_register)
        returnResult(guide2, toRegister2, register2)
        val home = started()
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra("is_from_register", false))
        assertEquals("gia@example.com", App.app.appPreferences.accountId)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun everyFieldAndButtonOfThePasswordScreensFitsOnAPhone() {
        // Walks the view tree and keeps only edit texts and buttons that are shown.
        fun controls(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { controls(v.getChildAt(it)) }
            else listOf(v).filter { (it is EditText || it is Button) && it.isShown }
        for (screen in listOf(LoginActivity::class.java, RegisterActivity::class.java, ChangePasswordActivity::class.java)) {
            // visible() attaches the window, so views are measured and laid out at the 360x640 dp
            // size set by the Config qualifiers.
            val root = Robolectric.buildActivity(screen).setup().visible().get().window.decorView
            val shown = controls(root)
            // Requiring at least three controls stops an empty or unlaid-out tree from passing
            // without checking anything.
            assertTrue(shown.size >= 3)
            for (c in shown) {
                val at = IntArray(2).also { c.getLocationInWindow(it) }
                // Each control needs a non-zero height and a bottom edge inside the root. For
                // example, a 48 px button at y 600 in a 640 px root passes, and one at y 620
                // fails. The message names the screen and the view's resource entry.
                assertTrue("${screen.simpleName} ${root.resources.getResourceEntryName(c.id)}", c.height > 0 && at[1] + c.height <= root.height)
            }
        }
    }
}
