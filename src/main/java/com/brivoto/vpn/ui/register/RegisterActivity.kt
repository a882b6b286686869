/*
 * Runs the sign-up screen, which checks the email, password and optional invite code on the device
 * before calling userRepository.register. The isFromGuidePage flag, read once in onCreate, picks
 * what happens after a successful sign-up. From the guide page, the screen logs in straight away
 * and returns RESULT_OK with IS_FROM_REGISTER. Otherwise it returns the account and password as
 * result extras so the caller can fill in its own login form. Every failure, local or from the
 * server, is shown through errorTipDialog, except a bad invite code, which uses a toast.
 */
package com.brivoto.vpn.ui.register

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.constraintlayout.widget.ConstraintSet

import com.google.firebase.analytics.ktx.logEvent
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.WebContentURL
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.checkHasNavigationBar
import com.brivoto.vpn.ui.getNavigationBarHeight
import com.brivoto.vpn.ui.common.hideSoftInput
import com.brivoto.vpn.ui.common.showSoftInput
import com.brivoto.vpn.ui.guide.GuideActivity
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.ui.web.WebActivity
import com.brivoto.vpn.ui.widget.SpannableTextView
import com.brivoto.vpn.util.editorAction
import com.brivoto.vpn.util.setEditorPasswordVisibility
import com.brivoto.vpn.util.throttleClicks
import com.brivoto.vpn.util.screenHeightPixels
import com.brivoto.vpn.util.logEvent

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_register.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class RegisterActivity : BaseActivity() {

    /**
     * Set only in onCreate. It chooses between logging in here and handing the credentials back,
     * both after sign-up and when leaving through the login link.
     */
    private var isFromGuidePage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        isFromGuidePage = intent.getBooleanExtra(GuideActivity.IS_FROM_GUIDE_PAGE, false)
        initView()
    }

    /**
     * Clones the current constraints of root and changes only the height of navigationBarHolder.
     * It uses the real navigation bar height when one exists. Otherwise it uses 0.029985 of the
     * screen height, truncated, so a 2000 px screen gives 59.97, which becomes 59 px.
     */
    private fun initNavigationBarHolder() {
        val constraintSet = ConstraintSet()
        // 初始化界面
        constraintSet.clone(root)
        // 改变id控件的高度
        constraintSet.constrainHeight(
            R.id.navigationBarHolder,
            if (checkHasNavigationBar()) getNavigationBarHeight()
            else (screenHeightPixels * 0.029985f).toInt()
        )
        // 将新的约束应用到ConstraintLayout
        constraintSet.applyTo(root)
    }

    private fun initSpannableTextView() {
        // 初始化 登录提示 TextView
        tv_spannable.setSpannableText(
            getString(R.string.login_tip),
            getString(R.string.login_tip_light),
            resources.getColor(R.color.light_text_color),
            { toLogin() }
        )

        // 初始化 隐私政策 TextView
        val privacyPolicyTermsOfServiceArray: Array<String> =
            resources.getStringArray(R.array.privacy_policy_terms_of_service)
        // The last character of each array entry is a flag, not text. "abc1" becomes text "abc"
        // with true as the second argument, and "abc0" becomes "abc" with false.
        val privacyPolicyTermsOfService = mutableListOf<SpannableTextView.SpannableTextContent>()
        privacyPolicyTermsOfServiceArray.forEach { s ->
            privacyPolicyTermsOfService.add(
                SpannableTextView.SpannableTextContent(
                    s.substring(0, s.length - 1),
                    s.substring(s.length - 1) != "0"
                )
            )
        }
        // The click position indexes into the list built above. Only positions 1 and 3 open a
        // page, and clicks on any other segment are ignored.
        tv_privacy_policy_terms_service.setSpannableTextMulti(
            privacyPolicyTermsOfService,
            resources.getColor(R.color.light_text_color)
        ) { _, position ->
            when (position) {
                1 -> { // 隐私政策
                    startActivity<WebActivity>(
                        WebActivity.TITLE to getString(R.string.privacy_policy),
                        WebActivity.CONTENT_URL to WebContentURL.PRIVACY_POLICY
                    )
                }
                3 -> { // 使用条款
                    startActivity<WebActivity>(
                        WebActivity.TITLE to getString(R.string.terms_of_service),
                        WebActivity.CONTENT_URL to WebContentURL.TERMS_OF_SERVICE
                    )
                }
            }
        }
    }

    private fun initView() {
        // The navigation bar holder is sized before the spannable texts and listeners are set up.
        setToolbar(toolbar, frameTitle)
        initNavigationBarHolder()
        initSpannableTextView()
        // 注册按钮
        bt_register.throttleClicks { register() }
        // 输入账号
        et_account.editorAction(EditorInfo.IME_ACTION_DONE, false) { et_password.requestFocus() }
        // 输入密码
        et_password.setEditorPasswordVisibility(
            password_visibility_click_view,
            iv_password_visibility,
            iv_password_invisibility
        )
        // Pressing Done in the password field submits the form directly, as the register button
        // does.
        et_password.editorAction(EditorInfo.IME_ACTION_DONE, false) { register() }
        // 输入邀请码
        et_invite_code.editorAction(EditorInfo.IME_ACTION_DONE, false) { register() }
        // 点击账号输入框
        et_account.throttleClicks {
            // Clicking an input cancels any error tip shown by a failed check and brings up the
            // keyboard. The focus listener below does the same when focus arrives without a click.
            errorTipDialog.cancel()
            showSoftInput(et_account)
        }
        et_account.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                errorTipDialog.cancel()
                showSoftInput(et_account)
            }
        }
        // 点击密码框
        et_password.throttleClicks {
            errorTipDialog.cancel()
            showSoftInput(et_password)
        }
        et_password.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                errorTipDialog.cancel()
                showSoftInput(et_password)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun login(accountId: String, password: String) {
        // Called only after a successful sign-up from the guide page. The map step saves the
        // account and clears isFirstLoginApp before the switch to the main thread. The subscriber
        // then only updates the UI.
        userRepository.login(accountId, password)
            .compose(bind())
            .map { resource ->
                if (resource.success) {
                    // 保存用户信息
                    resource.data?.run {
                        userRepository.saveAndUpdateAccount(this, accountId)
                    }

                    //预存登录过
                    App.app.appPreferences.isFirstLoginApp = false
                }
                // Passes the resource on unchanged, so the subscriber still branches on its
                // success flag.
                resource
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { resource ->
                loading_state_ll.visibility = View.GONE
                if (resource.success) {
                    toast(R.string.login_success)
                    App.app.firebaseAnalytics.logEvent("req_login_successful")
                    // Closes with RESULT_OK so the guide flow knows the user both registered and
                    // logged in.
                    navigationBackToGuidePage()
                } else {
                    App.app.firebaseAnalytics.logEvent("req_login_failed") {
                        param("error_message", resource.getErrorMessage(context))
                    }
                    // 显示登录错误提示
                    resource.getErrorMessage(context).run { errorTipDialog.setContentShow(checkAndGetTitle(this), this) }
                }
            }
    }

    private fun navigationBackToGuidePage() {
        Intent().run {
            putExtra(HomeActivity.IS_FROM_REGISTER, true)
            setResult(Activity.RESULT_OK, this)
            finish()
        }
    }

    /**
     * Hands the new credentials back under ACCOUNT_ID and PASSWORD, and the screen closes in the
     * same step.
     */
    private fun navigationBackToLoginPage(accountId: String, password: String) {
        Intent().run {
            putExtra(ACCOUNT_ID, accountId)
            putExtra(PASSWORD, password)
            setResult(Activity.RESULT_OK, this)
            finish()
        }
    }

    /**
     * 注册请求
     * */
    @SuppressLint("CheckResult")
    private fun register() {
        // 账号
        val accountId = et_account.text.toString()
        // The checks run in a fixed order and stop at the first failure: empty email, empty
        // password, email pattern, password length, then invite code. A blank form therefore
        // reports only the missing email.
        if (accountId.isEmpty()) {
            getString(R.string.please_input_your_email).run { errorTipDialog.setContentShow(checkAndGetTitle(this), this) }
            return
        }
        // 密码
        val password = et_password.text.toString()
        if (password.isEmpty()) {
            getString(R.string.please_input_your_password).run { errorTipDialog.setContentShow(checkAndGetTitle(this), this) }
            return
        }
        // 邀请码
        val inviteCode = et_invite_code.text.toString()

        // 判断邮箱格式
        val isEmail = "^([a-z0-9A-Z\\-_\\.]+)@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}\$".toRegex().matches(accountId)
        if (!isEmail) {
            getString(R.string.email_format_incorrect_tip).run { errorTipDialog.setContentShow(checkAndGetTitle(this), this) }
            return
        }

        // 判断密码是否符合格式
        val isPasswordValid = "^.{8,20}\$".toRegex().matches(password)
        // Only the length is checked, from 8 to 20 characters of any kind. "abc12345" passes and
        // "abc1234" fails.
        if (!isPasswordValid) {
            getString(R.string.password_format_incorrect_tip).run { errorTipDialog.setContentShow(checkAndGetTitle(this), this) }
            return
        }

        // 邀请码有值则需8位
        if (inviteCode.length != 8 && inviteCode.isNotEmpty()) {
            // An empty invite code is allowed. A non-empty code must be exactly 8 characters, so
            // "1234567" is rejected here, before any request is made.
            toast(R.string.invitation_code_error_tip)
            return
        }

        hideSoftInput(root)

        // 请求注册
        App.app.firebaseAnalytics.logEvent("req_register")
        // An empty invite code is sent as null, and any other code is sent as an Int, so
        // "12345678" becomes 12345678.
        userRepository.register(accountId, password, if (inviteCode.isEmpty()) null else inviteCode.toInt())
            .compose(bind())
            .doOnSubscribe {
                // The loading view is shown when the request starts and hidden when it ends,
                // whether it succeeds or fails.
                loading_state_ll.visibility = View.VISIBLE // 进度框
            }
            .doOnTerminate {
                loading_state_ll.visibility = View.GONE // 隐藏进度框
            }
            .subscribe { resource ->
                if (resource.success) {
                    toast(R.string.register_successed)
                    App.app.firebaseAnalytics.logEvent("req_register_successful")
                    // From the guide page the user is logged in here. From anywhere else the login
                    // screen gets the credentials and logs in itself.
                    if (isFromGuidePage) {
                        login(accountId, password)
                    } else {
                        navigationBackToLoginPage(accountId, password)
                    }
                } else {
                    App.app.firebaseAnalytics.logEvent("req_register_failed") {
                        param("error_message", resource.getErrorMessage(context))
                    }
                    // 显示注册错误提示
                    resource.getErrorMessage(context).run { errorTipDialog.setContentShow(checkAndGetTitle(this), this) }
                }
            }
    }

    // 导航至 登录页面
    private fun toLogin() {
        // From the guide page, the result asks the caller to move on to the login page. From
        // anywhere else no result is set, and the screen just closes back to where it came from.
        if (isFromGuidePage) {
            Intent().run {
                putExtra(LoginActivity.IS_NEED_NAV_TO_LOGIN_PAGE, true)
                setResult(Activity.RESULT_OK, this)
            }
        }
        finish()
    }

    companion object {
        /**
         * Result extra keys read by the screen that started registration when the user did not
         * come from the guide page.
         */
        const val ACCOUNT_ID = "account_id"
        const val PASSWORD = "password"
    }
}
