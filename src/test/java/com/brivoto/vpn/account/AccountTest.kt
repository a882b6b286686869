/*
 * Exercises the account screen against the test API. It covers showing the account, mailing a
 * verify link with a resend countdown, and opening purchase, password and logout. It also checks
 * expiry judged from the server's time, whether the splash preloads ads, and handling of an ended
 * login. openAccount waits until the totals group is visible, which tells the tests that the user
 * info load has come back and been shown. The API's per-user state, such as paid-until times and
 * mails sent, is changed between screens to steer what the next load shows. RecordingAd replaces
 * the ad provider to observe preloads.
 */
package com.brivoto.vpn.account

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.ads.Ad
import com.brivoto.vpn.ads.AdManager
import com.brivoto.vpn.ads.OnAdLoadListener
import com.brivoto.vpn.repo.model.Time
import com.brivoto.vpn.repo.model.UserInfo
import com.brivoto.vpn.repo.model.isExpired
import com.brivoto.vpn.ui.account.AccountActivity
import com.brivoto.vpn.ui.change_password.ChangePasswordActivity
import com.brivoto.vpn.ui.guide.GuideActivity
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.ui.splash.SplashActivity
import com.brivoto.vpn.ui.web.WebActivity
import com.brivoto.vpn.repo.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.URL

class AccountTest : AppTest() {

    /**
     * Setup alone is not enough, because the account fields fill in after an asynchronous user
     * info load. That load is signalled by group_total turning visible, and every text assertion
     * on this screen depends on this wait.
     */
    private fun openAccount(): AccountActivity =
        Robolectric.buildActivity(AccountActivity::class.java).setup().get()
            .also { a -> waitFor { a.findViewById<View>(R.id.group_total).visibility == View.VISIBLE } }

    @Test
    fun showsTheAccountSendsVerifyMailOpensPurchaseAndPasswordAndLogsOut() {
        loggedIn("amy@example.com")
        val account = openAccount()
        assertEquals("amy@example.com", account.text(R.id.tv_account_id))
        assertEquals(account.getString(R.string.unverified, ""), account.text(R.id.tv_email_verify))
        // Only the prefix of the expired label is fixed; the time after it comes from the server,
        // so it is not compared.
        assertTrue(account.text(R.id.tv_expired_time).startsWith(account.getString(R.string.expired_time, "")))
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.bt_renew).visibility)

        account.tap(R.id.tv_email_verify)
        // After the tap the label ends in a countdown such as "(59s)". The regex accepts any value
        // from 50s to 59s, so the check holds while the countdown runs, and the label stays
        // disabled meanwhile.
        waitFor { account.text(R.id.tv_email_verify).matches(Regex(".*\\(5\\ds\\)")) }
        assertFalse(account.findViewById<View>(R.id.tv_email_verify).isEnabled)
        // single() also proves that exactly one mail was sent for one tap.
        assertTrue(api.mailsTo("amy@example.com").single().contains("/verify?code="))

        account.tap(R.id.bt_renew)
        val buy = started()
        assertEquals(WebActivity::class.java.name, buy.component!!.className)
        assertEquals(api.url() + "/web/purchase", buy.getStringExtra(WebActivity.CONTENT_URL))

        account.tap(R.id.bt_upgrade)
        // Renew and upgrade both lead to the same purchase page under the configured domain, so
        // the URL follows backupDomain.
        assertEquals(api.url() + "/web/purchase", started().getStringExtra(WebActivity.CONTENT_URL))

        account.tap(R.id.cl_change_password)
        assertEquals(ChangePasswordActivity::class.java.name, started().component!!.className)

        account.tap(R.id.cl_logout)
        // Logging out starts the splash. By the time it is launched the token is already cleared,
        // and the splash then routes to the guide.
        val splash = launch<SplashActivity>(started())
        assertNull(App.app.appPreferences.token)
        waitFor { splash.isFinishing }
        assertEquals(GuideActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun expiryFollowsExpiredAtAgainstNowAndAPaidVerifiedUserSeesIt() {
        // Times are epoch seconds. Time(1, now + 60) lies a minute ahead and is not expired;
        // Time(1, now - 1) lies one second behind and is.
        val now = System.currentTimeMillis() / 1000
        assertFalse(Time(1, now + 60).isExpired)
        assertTrue(Time(1, now - 1).isExpired)
        // A UserInfo built with null as its first argument counts as expired.
        assertTrue(UserInfo(null, "a@example.com", false, 1, "NEWER").isExpired)

        loggedIn("pam@example.com")
        // 30 * 86400 seconds is thirty days. The label must show that same moment as formatted by
        // formatExpiredTime, and this paid user gets no renew button.
        api.makePaid("pam@example.com", now + 30 * 86400)
        val account = openAccount()
        assertEquals(account.getString(R.string.will_expire_time, Time(1, now + 30 * 86400).formatExpiredTime),
            account.text(R.id.tv_expired_time))
        assertEquals(View.GONE, account.findViewById<View>(R.id.bt_renew).visibility)
        assertFalse(isExpired()) // the saved expiry the home menu reads
        // Following the mailed link verifies the address
        account.tap(R.id.tv_email_verify)
        waitFor { api.mailsTo("pam@example.com").isNotEmpty() }
        // Pulls the first http link out of the mail and fetches it, as a mail client would.
        // Reopening the account then reads the verified state from the server.
        URL(Regex("http\\S+").find(api.mailsTo("pam@example.com")[0])!!.value).readText()
        assertEquals(account.getString(R.string.verified), openAccount().text(R.id.tv_email_verify))
    }

    @Test
    fun userInfoDecidesWhetherSplashPreloadsAds() {
        val ad = RecordingAd()
        // Swapping in the recording provider before any splash runs lets the test see which
        // content types the splash asks to preload.
        App.app.adManager = AdManager(ad)
        loggedIn("ada@example.com")
        fun splashToHome() {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            waitFor { splash.isFinishing }
            assertEquals(HomeActivity::class.java.name, started().component!!.className)
        }
        api.makePaid("ada@example.com", System.currentTimeMillis() / 1000 + 3600)
        openAccount()
        // Opening the account refreshes user info, which updates isNeedShowAds. Paid until an hour
        // ahead turns it off, and the splash then preloads nothing.
        assertFalse(App.app.appPreferences.isNeedShowAds)
        splashToHome()
        assertEquals(0, ad.preloads.size)

        // Paid until one second ago is expired. After the refresh ads are needed, and the splash
        // asks for exactly one preload, of HOME.
        api.makePaid("ada@example.com", System.currentTimeMillis() / 1000 - 1)
        openAccount()
        assertTrue(App.app.appPreferences.isNeedShowAds)
        splashToHome()
        assertEquals(listOf(AdManager.AdContentType.HOME), ad.preloads)
    }

    @Test
    fun anEndedLoginAsksToLogInAgainWithTheAccountFilledIn() {
        loggedIn("tom@example.com")
        // Ends the login through UserRepository before the account screen opens, so the screen's
        // request meets an ended login and raises the alert dialog.
        UserRepository().logout().blockingFirst()
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // By the time the dialog shows, the saved token has been cleared.
        assertNull(App.app.appPreferences.token)
        // A second request failing on the same token stacks no second dialog
        account.alertInvalidToken()
        // Counts only alert dialogs that are still showing. Exactly one proves that calling
        // alertInvalidToken again does not stack a second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AlertDialog && it.isShowing })
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val toLogin = started()
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        // Accepting the dialog opens login with the account id still filled in even though the
        // token is gone, while the account totals stay hidden.
        assertEquals("tom@example.com", launch<LoginActivity>(toLogin).text(R.id.et_account))
        assertEquals(View.GONE, account.findViewById<View>(R.id.group_total).visibility)
    }

    /** Records what the ad provider is asked to load (AdMob is an empty provider here). */
    private class RecordingAd : Ad() {
        /**
         * Content types in the order they were requested; each preLoadAd call appends one, so
         * repeats would show up as duplicates.
         */
        val preloads = mutableListOf<AdManager.AdContentType>()
        /**
         * Only records the request and never calls the listener, so nothing waiting on a load ever
         * completes.
         */
        override fun preLoadAd(context: Context, adContentType: AdManager.AdContentType, onAdLoadListener: OnAdLoadListener?) {
            preloads += adContentType
        }
        override fun initialize(context: Context, callback: ((Boolean) -> Unit)?) {}
        override fun showDialogAds() {}
        override fun showBottomAds(view: View?) {}
        override fun showFullScreenAds(context: Context, adUnit: String, onLoadListener: OnAdLoadListener?) {}
        override fun showNativeFullScreenAds(context: Context, dialog: Dialog) {}
        override fun destroy() {}
        override fun clear() {}
    }
}
