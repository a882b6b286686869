/*
 * Runs the login screen. It reads the account and password, checks them in a fixed order (empty
 * account, empty password, email format, 8–20 character length) and shows the first failure in
 * errorTipDialog. If every check passes, it shows the loading view and calls userRepository.login.
 * On success it returns RESULT_OK, carrying the register flag, and finishes. Registration goes
 * either to a web page or to RegisterActivity through a headless ForResultFragment, whose result
 * fills in the fields and logs in automatically.
 */
package com.brivoto.vpn.ui.login

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import com.google.firebase.analytics.ktx.logEvent
import com.brivoto.vpn.App
import com.brivoto.vpn.BuildEnv
import com.brivoto.vpn.R
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.common.ForResultFragment
import com.brivoto.vpn.ui.common.hideSoftInput
import com.brivoto.vpn.ui.common.showSoftInput
import com.brivoto.vpn.ui.forget_password.ForgetPasswordActivity
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.register.RegisterActivity
import com.brivoto.vpn.util.editorAction
import com.brivoto.vpn.util.gotoWebBuy
import com.brivoto.vpn.util.logEvent
import com.brivoto.vpn.util.setEditorPasswordVisibility
import com.brivoto.vpn.util.throttleClicks

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity() {
    companion object {
        /**
         * Read in onCreate to fill in the account field, so a caller can open this screen with a
         * known account.
         */
        const val PARAM_ACCOUNT_ID = "param_account_id"
        const val IS_NEED_NAV_TO_LOGIN_PAGE = "is_need_nav_to_login_page"
    }

    /**
     * Stays null when the launching intent has no PARAM_ACCOUNT_ID extra, and the account field is
     * then left empty.
     */
    var accountId: String? = null

    private fun initView() {
        setToolbar(toolbar, frameTitle)
        accountId?.let {
            et_account.setText(it)
        }
        et_password.setEditorPasswordVisibility(
            password_visibility_click_view,
            iv_password_visibility,
            iv_password_invisibility
        )

        // On the account field, the Done action moves focus to the password field instead of
        // submitting.
        et_account.editorAction(EditorInfo.IME_ACTION_DONE, false) {
            et_password.requestFocus()
        }

        et_password.editorAction(EditorInfo.IME_ACTION_DONE, false) {
            //点击登录按钮
            login()
        }

        bt_login.throttleClicks {
            login()
        }
        bt_register.throttleClicks {
            toRegister()
        }
        tv_forget_password.throttleClicks {
            toForgetPassword()
        }
        // Clicking or focusing either field dismisses any validation error dialog and opens the
        // keyboard. A click on a field that already has focus does not fire the focus listener, so
        // both listeners are set.
        et_account.throttleClicks {
            errorTipDialog.cancel()
            showSoftInput(et_account)
        }

        et_account.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                errorTipDialog.cancel()
                showSoftInput(et_account)
            }
        }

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
    private fun login(isFromRegister: Boolean = false) {
        val account = et_account.text.toString()
        if (account.isEmpty()) {
            val message = getString(R.string.please_input_your_email)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }

        val pwd = et_password.text.toString()
        if (pwd.isEmpty()) {
            val message = getString(R.string.please_input_your_password)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }

        // Example: "x@my-host.io" matches, but "a@b" fails because at least one dotted label and a
        // final part of two or more letters are required. "x@a-b-c.io" also fails because each
        // label allows only one hyphenated part.
        val emailPattern: Regex =
            "^([a-z0-9A-Z\\-_\\.]+)@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$".toRegex()
        //验证邮箱格式
        if (!account.matches(emailPattern)) {
            val message = getString(R.string.email_format_incorrect_tip)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }

        // Accepts any 8 to 20 characters. "abc12345" (8) passes and "abc1234" (7) fails.
        val pwdPattern: Regex = "^.{8,20}$".toRegex()
        if (!pwd.matches((pwdPattern))) {
            val message = getString(R.string.password_format_incorrect_tip)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }
        // The loading view is shown before the request and hidden in the subscriber, whether the
        // login succeeds or fails.
        loading_state_ll.visibility = View.VISIBLE
        hideSoftInput(root)
        App.app.firebaseAnalytics.logEvent("req_login")
        userRepository.login(account, pwd).compose(bind())
            .map {
                if (it.success) {
                    it.data?.let { data ->
                        userRepository.saveAndUpdateAccount(data, account)
                    }
                    App.app.appPreferences.isFirstLoginApp = false
                }
                it
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                loading_state_ll.visibility = View.GONE
                if (it.success) {
                    Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show()
                    App.app.firebaseAnalytics.logEvent("req_login_successful")
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra(HomeActivity.IS_FROM_REGISTER, isFromRegister)
                    })
                    finish()
                } else {
                    // The same error text is sent to analytics and shown in the dialog, and the
                    // screen stays open so the user can try again.
                    App.app.firebaseAnalytics.logEvent("req_login_failed") {
                        param("error_message", it.getErrorMessage(context))
                    }
                    it.getErrorMessage(context).let { message ->
                        errorTipDialog.setContentShow(checkAndGetTitle(message), message)
                    }

                }
            }

    }

    /**
     * 打开原生注册页
     */
    private fun toNativeRegister() {
        // The fragment is added with no view, only to start RegisterActivity and receive its
        // result. Its callback fills in the returned account and password and then logs in with
        // isFromRegister set to true.
        val dataFragment = ForResultFragment()
        dataFragment.params = arrayOf()
        dataFragment.callback = { resultCode, data ->
            if (resultCode == Activity.RESULT_OK && data != null) {
                val accountId = data.getStringExtra(RegisterActivity.ACCOUNT_ID)
                val password = data.getStringExtra(RegisterActivity.PASSWORD)
                et_account.setText(accountId)
                et_password.setText(password)
                //调用登录方法 自动调用登录
                login(true)
            }
        }
        dataFragment.target = RegisterActivity::class.java
        supportFragmentManager.beginTransaction()
            .add(dataFragment, "forResult")
            .commitAllowingStateLoss()
    }

    /**
     * 跳转到注册页面
     * 注册方式区分自由与付费版
     */
    private fun toRegister() {
        App.app.firebaseAnalytics.logEvent("click_to_register_page")
        // Free builds fetch a web URL, showing loading_state_ll while they do, and open it with
        // gotoWebBuy. Other builds use the native registration screen.
        if (BuildEnv.isFree()) {
            this.getWebUrl(loading_state_ll, true) {
                gotoWebBuy(it)
            }
        } else {
            toNativeRegister()
        }

    }

    private fun toForgetPassword() {
        startActivity<ForgetPasswordActivity>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // This must run before initView, because initView fills the account field from accountId.
        accountId = intent.getStringExtra(PARAM_ACCOUNT_ID)
        initView()


    }
}
