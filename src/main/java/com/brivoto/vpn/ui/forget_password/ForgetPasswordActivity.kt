/*
 * Sends a reset-password email once the typed address is non-empty and well-formed, and shows an
 * error dialog otherwise. On success it stores a deadline one minute ahead in the app cache and
 * starts a shared countdown that drives the next button through update. onResume reads that
 * deadline again to resume or lift the lockout, and onStop stops the countdown, so the lock holds
 * across leaving the screen.
 */
package com.brivoto.vpn.ui.forget_password

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.common.hideSoftInput
import com.brivoto.vpn.ui.widget.dialog.SendRetPasswordEmailOkTipDialog
import com.brivoto.vpn.util.logEvent
import com.brivoto.vpn.util.throttleClicks

class ForgetPasswordActivity : BaseActivity() {

    /**
     * Called with the remaining seconds: at zero it re-enables the button and restores its colour
     * and label, otherwise it shows, for example, 42 as "42s" with the button disabled.
     */
    val update: suspend (Int) -> Unit = {
        findViewById<Button>(R.id.bt_next).apply {
            this.isEnabled = (it == 0)
            this.text = if (it == 0) {
                findViewById<Button>(R.id.bt_next).setBackgroundResource(R.color.light_text_color)
                getString(R.string.next)
            } else {
                "${it}s"
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun sendResetPasswordMail() {
        val email = findViewById<EditText>(R.id.et_account).text.toString()

        if (email.isEmpty()) {
            getString(R.string.please_input_your_email).let {
                errorTipDialog.setContentShow(checkAndGetTitle(it), it)
                return
            }
        }

        val emailPattern =
            "^([a-z0-9A-Z\\-_\\.]+)@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$".toRegex()

        if (!emailPattern.matches(email)) {
            getString(R.string.email_format_incorrect_tip).let {
                errorTipDialog.setContentShow(checkAndGetTitle(it), it)
                return
            }
        }

        // The loading overlay is hidden again in the subscriber for both outcomes.
        findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.VISIBLE

        hideSoftInput(findViewById<ConstraintLayout>(R.id.root))
        App.app.firebaseAnalytics.logEvent("req_login")

        userRepository.sendResetPasswordMail(email)
            .compose(bind())
            .subscribe { resource ->
                findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.GONE
                if (resource.success) {
                    App.app.appCache.apply {
                        // A deadline, not a start time: now plus 60 000 ms, which onResume
                        // compares against the clock.
                        sendResetEmailOldTime = System.currentTimeMillis() + 60 * 1000
                        sendResetEmailCountDownManager.start(sendResetEmailOldTime, update)
                        findViewById<Button>(R.id.bt_next).setBackgroundResource(R.color.next_disable_bg_color)
                    }
                    SendRetPasswordEmailOkTipDialog(email, context) {
                        confirmCb = {}
                        show()
                    }
                } else {
                    resource.getErrorMessage(context).let {
                        errorTipDialog.setContentShow(checkAndGetTitle(it), it)
                    }
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        setToolbar(toolbar = findViewById(R.id.toolbar), root = findViewById(R.id.frameTitle))

        findViewById<Button>(R.id.bt_next).throttleClicks(block = {
            sendResetPasswordMail()
        })
    }

    override fun onResume() {
        super.onResume()
        App.app.appCache.apply {
            // A future deadline means a send happened under a minute ago, so the lockout and
            // countdown resume; otherwise the button is reset to enabled.
            if (sendResetEmailOldTime > System.currentTimeMillis()) {
                findViewById<Button>(R.id.bt_next).isEnabled = false
                findViewById<Button>(R.id.bt_next).setBackgroundResource(R.color.next_disable_bg_color)
                sendResetEmailCountDownManager.start(sendResetEmailOldTime, update)
            } else {
                findViewById<Button>(R.id.bt_next).setBackgroundResource(R.color.light_text_color)
                findViewById<Button>(R.id.bt_next).isEnabled = true
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops ticks while hidden; the stored deadline is untouched and onResume restarts from
        // it.
        App.app.appCache.sendResetEmailCountDownManager.stop()
    }
}
