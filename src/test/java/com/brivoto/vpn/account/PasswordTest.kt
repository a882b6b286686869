/*
 * Covers the forgot-password screen and the change-password screen. The forgot-password test goes
 * from login to the reset screen, checks each local tip and sends the reset mail. It then shows
 * that the resend countdown is kept in App.appCache, so a fresh screen still shows it. It also
 * shows that restarting the countdown leaves only the newest callback ticking. The change-password
 * tests check that success logs out to the splash with the new password working on the server,
 * that each bad input stops at a local tip, and that a wrong old password shows the server's
 * message while keeping the login.
 */
package com.brivoto.vpn.account

import android.content.Intent
import android.os.Looper
import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.repo.UserRepository
import com.brivoto.vpn.ui.change_password.ChangePasswordActivity
import com.brivoto.vpn.ui.forget_password.ForgetPasswordActivity
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.ui.splash.SplashActivity
import com.brivoto.vpn.ui.widget.dialog.SendRetPasswordEmailOkTipDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class PasswordTest : AppTest() {

    @Test
    fun forgotPasswordMailsTheResetAndCountsDownAcrossVisits() {
        newUser("fay@example.com")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.tap(R.id.tv_forget_password)
        // The controller is kept so the screen can later be taken through pause, stop and destroy.
        val screen = Robolectric.buildActivity(ForgetPasswordActivity::class.java, started()).setup()
        val forget = screen.get()
        forget.tap(R.id.bt_next)
        // The first tap, with the field empty, goes through at once; each later tap waits more
        // than a second first.
        assertEquals(forget.getString(R.string.please_input_your_email), forget.errorTip)
        forget.type(R.id.et_account, "fay@example")
        Thread.sleep(1100) // the button takes one tap a second
        forget.tap(R.id.bt_next)
        assertEquals(forget.getString(R.string.email_format_incorrect_tip), forget.errorTip)
        forget.type(R.id.et_account, "fay@example.com")
        Thread.sleep(1100)
        forget.tap(R.id.bt_next)
        // On success a confirmation dialog of this type shows, and exactly one mail containing
        // reset reaches the address.
        waitFor { ShadowDialog.getLatestDialog() is SendRetPasswordEmailOkTipDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(api.mailsTo("fay@example.com").single().contains("reset"))
        // The button text becomes a countdown between 50s and 59s, and the button stays disabled
        // while it runs.
        waitFor { forget.text(R.id.bt_next).matches(Regex("5\\ds")) }
        assertFalse(forget.findViewById<android.view.View>(R.id.bt_next).isEnabled)

        screen.pause().stop().destroy()
        // A new screen built after the first is destroyed still shows the running countdown, so
        // its state outlives the activity.
        val again = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
        waitFor { again.text(R.id.bt_next).matches(Regex("5\\ds")) }
        assertFalse(again.findViewById<android.view.View>(R.id.bt_next).isEnabled)

        // Left and back within a second (onStop, onResume): only the new countdown goes on
        val countdown = App.app.appCache.sendResetEmailCountDownManager
        // The stored deadline that the countdown resumes from.
        val deadline = App.app.appCache.sendResetEmailOldTime
        var left = 0
        countdown.stop()
        // The first callback counts ticks, and idling once lets it tick a single time. Stopping
        // and restarting with a no-op callback and then letting three seconds pass leaves left at
        // 1, which shows the first callback no longer runs alongside the new one.
        countdown.start(deadline) { left++ }
        shadowOf(Looper.getMainLooper()).idle()
        countdown.stop()
        countdown.start(deadline) {}
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, left)
    }

    @Test
    fun changingThePasswordLogsOutToSplash() {
        loggedIn("cat@example.com")
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        change.type(R.id.et_old_password, "password1")
        change.type(R.id.et_new_password, "password2")
        change.type(R.id.et_new_password_again, "password2")
        // A valid change starts the splash with IS_NAVIGATION_TO_SPLASH_PAGE set. It also shows
        // the success toast, clears the token and sets the first-run flag again.
        change.tap(R.id.bt_confirm_modify)
        val splash: Intent = started()
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        assertTrue(splash.getBooleanExtra(SplashActivity.IS_NAVIGATION_TO_SPLASH_PAGE, false))
        assertEquals(change.getString(R.string.modify_password_success), ShadowToast.getTextOfLatestToast())
        assertNull(App.app.appPreferences.token)
        assertTrue(App.app.appPreferences.isFirstLoginApp)
        // A direct login shows that the server now accepts the new password.
        assertTrue(UserRepository().login("cat@example.com", "password2").blockingFirst().success)
    }

    @Test
    fun eachBadInputShowsItsTipAndAWrongOldPasswordTheServers() {
        loggedIn("dan@example.com")
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        fun tipFor(old: String, new: String, again: String): String? {
            change.type(R.id.et_old_password, old)
            change.type(R.id.et_new_password, new)
            change.type(R.id.et_new_password_again, again)
            change.done(R.id.et_new_password_again)
            return change.errorTip
        }
        // Empty fields are reported in field order, then a mismatch between the two new entries,
        // then the format of the old or new password. A 4-character old password is rejected here
        // without asking the server.
        assertEquals(change.getString(R.string.please_input_old_password), tipFor("", "password2", "password2"))
        assertEquals(change.getString(R.string.please_input_new_password), tipFor("password1", "", "password2"))
        assertEquals(change.getString(R.string.please_input_new_password_again), tipFor("password1", "password2", ""))
        assertEquals(change.getString(R.string.please_confirm_password_same), tipFor("password1", "password2", "password3"))
        assertEquals(change.getString(R.string.password_format_incorrect_tip), tipFor("pass", "password2", "password2"))
        assertEquals(change.getString(R.string.password_format_incorrect_tip), tipFor("password1", "pass123", "pass123"))
        // password9 passes every local check, so only the server rejects it. The screen stays open
        // and the token is kept.
        tipFor("password9", "password2", "password2")
        waitFor { change.errorTip == "old password is wrong" }
        assertFalse(change.isFinishing)
        assertTrue(App.app.appPreferences.token != null)
    }
}
