/*
 * Shows the signed-in user's account screen. It loads the user info from userRepository and fills
 * in the email, the verification state and the expiry row, then resizes the layout depending on
 * whether the account is expired. The buttons log an analytics event and then log out, open the
 * password change page, open the web purchase page, or request a verification email. The
 * verify-email cooldown end time is kept in App.app.appCache and driven by the shared
 * commonCountDownManager. onResume restarts that countdown and onStop stops it, so ticks only run
 * while the screen is visible.
 */
package com.brivoto.vpn.ui.account

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintSet

import com.google.firebase.analytics.ktx.logEvent
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.repo.model.UserInfo
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.change_password.ChangePasswordActivity
import com.brivoto.vpn.util.gotoWebBuy
import com.brivoto.vpn.util.logEvent
import com.brivoto.vpn.util.throttleClicks

import kotlinx.android.synthetic.main.activity_account.*

import org.jetbrains.anko.startActivity

class AccountActivity: BaseActivity() {

    /**
     * Copied from the loaded user info. While it is true, sendVerifyEmail does nothing and
     * getEmailCheckedText shows the verified label. It stays false until the info arrives, so an
     * early click still sends a request.
     */
    private var emailChecked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        initView()
        initData()
    }

    override fun onResume() {
        super.onResume()
        val appCache = App.app.appCache
        // The stored value is an absolute end time in milliseconds, so the cooldown survives
        // leaving the screen. For example, if a mail was sent at time t and the user returns at
        // t+20s, the button stays disabled and the countdown resumes toward t+60s.
        if (appCache.sendVerifyEmailOldTime > System.currentTimeMillis()) {
            tv_email_verify.isEnabled = false
            appCache.commonCountDownManager.start(appCache.sendVerifyEmailOldTime, update)
        } else {
            tv_email_verify.isEnabled = true
        }
    }

    override fun onStop() {
        super.onStop()
        App.app.appCache.commonCountDownManager.stop()
    }

    private fun initView() {
        setToolbar(toolbar, frameTitle, null, false, null, null, false)
        // Content stays hidden until updateUserInfo gets a successful response that carries data.
        setLayoutVisibility(View.GONE)
        cl_logout.throttleClicks {
            logout()
        }
        cl_change_password.throttleClicks {
            toChangePasswordPage()
        }
        tv_email_verify.throttleClicks {
            sendVerifyEmail()
        }
        bt_renew.throttleClicks {
            toBuy(
                firebaseEventKeyLoading = "account_page_request_renew_buy_loading_domain",
                firebaseEventKeyToWeb = "account_page_request_renew_buy_to_web"
            )
        }
        bt_upgrade.throttleClicks {
            toBuy(
                firebaseEventKeyLoading = "account_page_request_upgrade_buy_loading_domain",
                firebaseEventKeyToWeb = "account_page_request_upgrade_buy_to_web"
            )
        }
    }

    private fun initData() {
        updateUserInfo()
    }

    /**
     * The loading event is logged before getWebUrl runs, and the to-web event only inside its
     * callback. Comparing the two events shows how many URL lookups reached the purchase page. The
     * key pair is what tells renew clicks apart from upgrade clicks.
     */
    private fun toBuy(firebaseEventKeyLoading: String, firebaseEventKeyToWeb: String) {
        App.app.firebaseAnalytics.logEvent(firebaseEventKeyLoading)
        getWebUrl(loading_state_ll) { urlBase ->
            App.app.firebaseAnalytics.logEvent(firebaseEventKeyToWeb)
            gotoWebBuy(
                url = urlBase
            )
        }
    }

    @SuppressLint("CheckResult")
    private fun updateUserInfo() {
        userRepository
            .getUserInfo()
            .compose(bind())
            .doOnSubscribe { loading_state_ll.visibility = View.VISIBLE }
            .doOnTerminate { loading_state_ll.visibility = View.GONE }
            .subscribe {
                // If the response succeeds but data is null, nothing is updated and the content
                // group stays hidden.
                if (it.success) {
                    it.data?.run {
                        setLayoutVisibility(View.VISIBLE)
                        tv_account_id.text = email
                        // The qualifier is needed because inside run, the bare name refers to the
                        // UserInfo property. The field must be set before getEmailCheckedText
                        // reads it on the next line.
                        this@AccountActivity.emailChecked = emailChecked
                        tv_email_verify.text = getEmailCheckedText()
                        updateAccountInfoLayout(this)
                        updateExpireTimeLayout(this)
                    }
                } else {
                    checkAndTipErrorInfo(it)
                }
            }
    }

    private fun setLayoutVisibility(visibility: Int) {
        group_total.visibility = visibility
    }

    private fun updateAccountInfoLayout(userInfo: UserInfo) {
        val isExpired = userInfo.isExpired
        val cs = ConstraintSet()

        cs.clone(root_cl)
        // An expired account gets a taller info block (about 30% of the root height instead of
        // about 22%) to make room for the renew group.
        cs.constrainPercentHeight(R.id.cl_account_info_layout,
            if (!isExpired) 0.2173913f else 0.30284858f
        )
        cs.applyTo(root_cl)

        // The same ConstraintSet is cloned again from the inner layout, so the changes below apply
        // only to cl_account_info_layout. When expired, the items get smaller biases and a smaller
        // logo, which moves them up and leaves space for renew_group.
        cs.clone(cl_account_info_layout)
        cs.setVisibility(R.id.renew_group, if (!isExpired) View.GONE else View.VISIBLE)

        if(!userInfo.isExpired){
            cs.setVerticalBias(R.id.tv_account_id, 0.22f)
            cs.setVerticalBias(R.id.tv_email_verify, 0.09f)
            cs.setVerticalBias(R.id.iv_user_logo, 0.19444445f)
            cs.constrainPercentHeight(R.id.iv_user_logo, 0.37931034f)
        } else {
            cs.setVerticalBias(R.id.tv_account_id, 0.120000005f)
            cs.setVerticalBias(R.id.tv_email_verify, 0.050000012f)
            cs.setVerticalBias(R.id.iv_user_logo, 0.11904762f)
            cs.constrainPercentHeight(R.id.iv_user_logo, 0.27227724f)
        }
        cs.applyTo(cl_account_info_layout)
    }

    private fun updateExpireTimeLayout(userInfo: UserInfo) {

        // With no time data, the divider and expiry row are hidden so no empty row is shown.
        if (userInfo.time == null) {
            account_divider.visibility = View.GONE
            cl_expire_time.visibility = View.GONE
            return
        }
        account_divider.visibility = View.VISIBLE
        cl_expire_time.visibility = View.VISIBLE
        // The formatted date goes into the expired message or the will-expire message, chosen by
        // time.isExpired.
        tv_expired_time.text =
            if (userInfo.time.isExpired) getString(
                R.string.expired_time,
                userInfo.time.formatExpiredTime
            ) else getString(
                R.string.will_expire_time,
                userInfo.time.formatExpiredTime
            )
    }

    @SuppressLint("CheckResult")
    private fun logout() {
        App.app.firebaseAnalytics.logEvent("req_logout")

        userRepository
            .logout()
            .compose(bind())
            .doOnSubscribe { loading_state_ll.visibility = View.VISIBLE }
            .doOnTerminate { loading_state_ll.visibility = View.GONE }
            .subscribe {

                // On success the app goes straight to the splash page. On failure, the error
                // message is both logged as an event parameter and shown in a toast, and the user
                // stays on this screen.
                if (it.success) {
                    App.app.firebaseAnalytics.logEvent("req_logout_successful")
                    logoutAndNavigationToSplashPage()
                } else {
                    App.app.firebaseAnalytics.logEvent("req_logout_failed") {
                        param("error_message", it.getErrorMessage(context))
                    }
                    Toast.makeText(this, it.getErrorMessage(this.context), Toast.LENGTH_SHORT)
                        .show()
                }

            }
    }

    private fun toChangePasswordPage() {
        App.app.firebaseAnalytics.logEvent("click_to_modify_password_page")
        startActivity<ChangePasswordActivity>()
    }

    // Countdown tick for the verify-email button; it is re-enabled once the countdown reaches zero
    @SuppressLint("SetTextI18n")
    val update: suspend (Int) -> Unit = {
        tv_email_verify.isEnabled = it == 0
        tv_email_verify.text = getEmailCheckedText(if (it == 0) "" else "(${it}s)")
    }

    @SuppressLint("CheckResult")
    private fun sendVerifyEmail() {
        // Verified users never trigger a request or an analytics event.
        if (emailChecked) {
            return
        }
        App.app.firebaseAnalytics.logEvent("account_req_verify_email")

        userRepository
            .sendVerifyMail()
            .compose(bind())
            .doOnSubscribe { loading_state_ll.visibility = View.VISIBLE }
            .doOnTerminate { loading_state_ll.visibility = View.GONE }
            .subscribe {
                if (it.success) {
                    App.app.firebaseAnalytics.logEvent("account_req_verify_email_successful")
                    App.app.appCache.apply {
                        // The end time is 60 × 1000 = 60000 ms ahead. It is stored before the
                        // countdown starts so that onResume can pick it up later.
                        sendVerifyEmailOldTime = System.currentTimeMillis() + 60 * 1000
                        commonCountDownManager.start(sendVerifyEmailOldTime, update)
                    }
                    Toast.makeText(
                        this,
                        getString(R.string.please_check_verify_email),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    App.app.firebaseAnalytics.logEvent("account_req_verify_email_failed") {
                        param("error_message", it.getErrorMessage(context))
                    }
                    checkAndTipErrorInfo(it)
                }
            }
    }

    /**
     * countDown is put into the unverified string, and null becomes an empty string. For example,
     * update passes "(42s)" during the countdown and "" at zero. The unverified text is parsed
     * with Html.fromHtml, while the verified text is returned as a plain string.
     */
    private fun getEmailCheckedText(countDown: String? = null) =
        if (emailChecked) {
            getString(R.string.verified)
        } else {
            Html.fromHtml(
                getString(R.string.unverified, countDown ?: "")
            )
        }
}
