/*
 * Covers the register screen reached from login: its privacy and terms links, a successful sign-up
 * that hands the account back to login, and each local and server rejection. On success the
 * register screen returns account_id in its result. returnResult passes that result to login,
 * which then finishes with RESULT_OK and is_from_register set and saves the new account id.
 */
package com.brivoto.vpn.account

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.WebContentURL
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.ui.register.RegisterActivity
import com.brivoto.vpn.ui.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RegisterTest : AppTest() {

    @Test
    fun signUpFromLoginHandsBackTheAccountWhichLogsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.tap(R.id.bt_register)
        val toRegister = started()
        val register = launch<RegisterActivity>(toRegister)
        // The privacy and terms links open their pages
        val links = register.findViewById<TextView>(R.id.tv_privacy_policy_terms_service)
        // tapLink(0) and tapLink(1) take the first and second links. The first starts WebActivity
        // with the privacy URL. The second is launched to check its toolbar title and the URL its
        // WebView loaded.
        links.tapLink(0)
        assertEquals(WebContentURL.PRIVACY_POLICY, started().getStringExtra(WebActivity.CONTENT_URL))
        links.tapLink(1)
        val web = launch<WebActivity>(started())
        assertEquals(register.getString(R.string.terms_of_service), web.text(R.id.toolbar_title))
        assertEquals(WebContentURL.TERMS_OF_SERVICE, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        register.type(R.id.et_account, "reg@example.com")
        register.type(R.id.et_password, "password1")
        register.tap(R.id.bt_register)
        returnResult(login, toRegister, register)
        assertEquals("reg@example.com", shadowOf(register).resultIntent.getStringExtra("account_id"))
        // Login handles the returned account asynchronously, so the looper runs until it finishes.
        waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(shadowOf(login).resultIntent.getBooleanExtra("is_from_register", false))
        assertEquals("reg@example.com", App.app.appPreferences.accountId)
    }

    @Test
    fun eachBadInputShowsItsTipAndTakenEmailShowsTheServers() {
        newUser("taken@example.com")
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // The invite code defaults to empty, so only the invite case fills it; the tip is read
        // after the done action on the password field.
        fun tipFor(account: String, password: String, invite: String = ""): String? {
            register.type(R.id.et_account, account)
            register.type(R.id.et_password, password)
            register.type(R.id.et_invite_code, invite)
            register.done(R.id.et_password)
            return register.errorTip
        }
        assertEquals(register.getString(R.string.please_input_your_email), tipFor("", "password1"))
        assertEquals(register.getString(R.string.please_input_your_password), tipFor("new@example.com", ""))
        // new@ has nothing after the at sign and is rejected by the local email check.
        assertEquals(register.getString(R.string.email_format_incorrect_tip), tipFor("new@", "password1"))
        assertEquals(register.getString(R.string.password_format_incorrect_tip), tipFor("new@example.com", "pass123"))
        // The tip dialog is cancelled before the invite case, whose error is read from the latest
        // toast rather than from the tip.
        register.errorTipDialog.cancel()
        tipFor("new@example.com", "password1", "1234567")
        assertEquals(register.getString(R.string.invitation_code_error_tip), ShadowToast.getTextOfLatestToast())
        // A taken address passes the local checks, so the tip becomes the server's text and the
        // screen stays open.
        tipFor("taken@example.com", "password1")
        waitFor { register.errorTip == "email is already registered" }
        assertFalse(register.isFinishing)
    }
}
