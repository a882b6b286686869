/*
 * Lets a signed-in user change their password through three fields: old password, new password and
 * confirmation. The Done key moves focus down the fields and finally submits, and the confirm
 * button submits too. Submission checks the input locally in a fixed order and shows the first
 * failure in the shared errorTipDialog. Only input that passes every check is sent through
 * userRepository.resetPassword while a loading overlay is shown. Success shows a toast, logs out
 * and returns to the splash page, and failure shows the server's error message. Clicking or
 * focusing any field dismisses the current error.
 */
package com.brivoto.vpn.ui.change_password

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.common.showSoftInput
import com.brivoto.vpn.util.editorAction
import com.brivoto.vpn.util.logEvent
import com.brivoto.vpn.util.setEditorPasswordVisibility
import com.brivoto.vpn.util.throttleClicks

class ChangePasswordActivity : BaseActivity() {

    private fun initView() {
        setToolbar(
            toolbar = findViewById(R.id.toolbar),
            root = findViewById(R.id.frameTitle),
            rootBg = findViewById(R.id.frameTitleBg),
            isShowLabel = false
        )

        // All three fields are wired the same way: a show/hide toggle on the field's click view
        // and icons, plus an IME Done action that moves focus to the next field, with the last
        // field submitting instead.
        findViewById<EditText>(R.id.et_old_password).setEditorPasswordVisibility(
            clickView = findViewById<View>(
                R.id.old_password_visibility_click_view
            ),
            viewVisibility =
            findViewById<ImageView>(R.id.iv_old_password_visibility),
            viewInvisibility =
            findViewById<ImageView>(R.id.iv_old_password_invisibility)
        )

        findViewById<EditText>(R.id.et_old_password).editorAction(EditorInfo.IME_ACTION_DONE, false) {
            findViewById<EditText>(R.id.et_new_password).requestFocus()
        }

        findViewById<EditText>(R.id.et_new_password).setEditorPasswordVisibility(
            clickView = findViewById<View>(R.id.new_password_visibility_click_view),
            viewVisibility = findViewById<ImageView>(R.id.iv_new_password_visibility),
            viewInvisibility = findViewById<ImageView>(R.id.iv_new_password_invisibility)
        )
        findViewById<EditText>(R.id.et_new_password).editorAction(EditorInfo.IME_ACTION_DONE, false) {
            findViewById<EditText>(R.id.et_new_password_again).requestFocus()
        }

        findViewById<EditText>(R.id.et_new_password_again).setEditorPasswordVisibility(
            clickView = findViewById<View>(R.id.confirm_password_visibility_click_view),
            viewVisibility = findViewById<ImageView>(R.id.iv_confirm_password_visibility),
            viewInvisibility = findViewById<ImageView>(R.id.iv_confirm_password_invisibility)
        )
        findViewById<EditText>(R.id.et_new_password_again).editorAction(EditorInfo.IME_ACTION_DONE, false) {
            modifyPassword()
        }
        findViewById<Button>(R.id.bt_confirm_modify).throttleClicks{ modifyPassword()}

        // A click and a focus gain both clear any shown error and raise the keyboard. Focus covers
        // arriving from the previous field's Done action, and the click covers tapping a field
        // that already has focus, which fires no focus change.
        findViewById<EditText>(R.id.et_old_password).throttleClicks{
            errorTipDialog.cancel()
            showSoftInput(findViewById<EditText>(R.id.et_old_password))
        }
        findViewById<EditText>(R.id.et_old_password).setOnFocusChangeListener{view, hasFocus ->
            if (hasFocus) {
                errorTipDialog.cancel()
                showSoftInput(findViewById<EditText>(R.id.et_old_password))
            }
        }
        findViewById<EditText>(R.id.et_new_password).throttleClicks{
            errorTipDialog.cancel()
            showSoftInput(findViewById<EditText>(R.id.et_new_password))
        }
        findViewById<EditText>(R.id.et_new_password).setOnFocusChangeListener{view, hasFocus ->
            if (hasFocus) {
                errorTipDialog.cancel()
                showSoftInput(findViewById<EditText>(R.id.et_new_password))
            }
        }
        findViewById<EditText>(R.id.et_new_password_again).throttleClicks{
            errorTipDialog.cancel()
            showSoftInput(findViewById<EditText>(R.id.et_new_password_again))
        }
        findViewById<EditText>(R.id.et_new_password_again).setOnFocusChangeListener{view, hasFocus ->
            if (hasFocus) {
                errorTipDialog.cancel()
                showSoftInput(findViewById<EditText>(R.id.et_new_password_again))
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun modifyPassword() {
        val oldPassword = findViewById<EditText>(R.id.et_old_password).text.toString()
        if (oldPassword.isEmpty()) {
            val message: String = getString(R.string.please_input_old_password)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }

        val newPassword = findViewById<EditText>(R.id.et_new_password).text.toString()
        if (newPassword.isEmpty()) {
            val message: String = getString(R.string.please_input_new_password)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }

        val newPasswordConfirm = findViewById<EditText>(R.id.et_new_password_again).text.toString()
        if (newPasswordConfirm.isEmpty()) {
            val message: String = getString(R.string.please_input_new_password_again)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }

        // The confirmation needs no length check of its own, since it must already equal
        // newPassword to get past this point.
        if (newPassword != newPasswordConfirm) {
            val message: String = getString(R.string.please_confirm_password_same)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }

        // Accepts 8 to 20 characters of any kind except line terminators. For example, "abc123" (6
        // characters) fails and "abcdefgh" (8 characters) passes.
        val regex = Regex("^.{8,20}\$")
        if (!regex.matches(oldPassword)) {
            val message: String = getString(R.string.password_format_incorrect_tip)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }
        if (!regex.matches(newPassword)) {
            val message: String = getString(R.string.password_format_incorrect_tip)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }

        // The request event is logged only after every local check passes, so rejected input
        // produces no analytics event.
        App.app.firebaseAnalytics.logEvent("req_modify_password")
        userRepository.resetPassword(oldPassword, newPassword, newPasswordConfirm)
            .compose(bind())
            .doOnSubscribe {
                findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.VISIBLE
            }
            .doOnTerminate {
                findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.GONE
            }
            .subscribe { resource ->
                if (resource.success) {
                    App.app.firebaseAnalytics.logEvent("req_modify_password_successful")
                    Toast.makeText(this, getString(R.string.modify_password_success), Toast.LENGTH_SHORT).show()
                    // After a successful change the session is ended and the app navigates to the
                    // splash page, so this screen is not returned to.
                    logoutAndNavigationToSplashPage()
                } else {
                    // The failure event and the dialog both carry the message from
                    // resource.getErrorMessage, under the event parameter "error_message".
                    App.app.firebaseAnalytics.logEvent("req_modify_password_failed", Bundle().apply { putString("error_message", resource.getErrorMessage(this@ChangePasswordActivity)) })
                    val errTip = resource.getErrorMessage(this)
                    errorTipDialog.setContentShow(checkAndGetTitle(errTip), errTip)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because every view there is looked up by id and
        // typed as non-null.
        setContentView(R.layout.activity_change_password)
        initView()
    }

}
