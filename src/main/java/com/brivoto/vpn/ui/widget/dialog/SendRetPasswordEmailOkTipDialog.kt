/*
 * Tip dialog confirming that a reset-password email was sent, showing the given address. The
 * confirm button and the close icon each run their optional callback and then cancel the dialog.
 */
package com.brivoto.vpn.ui.widget.dialog

import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.brivoto.vpn.R
import com.brivoto.vpn.util.throttleClicks

class SendRetPasswordEmailOkTipDialog(email: String, context: Context, init: (SendRetPasswordEmailOkTipDialog.() -> Unit)) :
  BaseTipDialog(context) {

  var confirmCb: (() -> Unit)? = null
  var cancelCb: (() -> Unit)? = null

  init {
    setContentView(R.layout.dialog_send_reset_password_email_ok_tip)

    initDialog()

    findViewById<TextView>(R.id.tv_email).text = email

    findViewById<Button>(R.id.bt_confirm).throttleClicks {
      confirmCb?.invoke()
      cancel()
    }

    findViewById<ImageView>(R.id.iv_close).throttleClicks {
      cancelCb?.invoke()
      cancel()
    }

    // Runs last, so the caller's block can set confirmCb and cancelCb after their null
    // initializers above have run.
    init.invoke(this)
  }
}
