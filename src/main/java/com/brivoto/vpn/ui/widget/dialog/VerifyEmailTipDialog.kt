/*
 * Email-verification prompt on the shared tip-dialog frame, whose button and message text the
 * caller can swap by resource id. The verify button runs confirmCb, the two close views run
 * cancelCb, and each then cancels the dialog.
 */
package com.brivoto.vpn.ui.widget.dialog

import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.brivoto.vpn.R
import com.brivoto.vpn.util.throttleClicks

class VerifyEmailTipDialog(context: Context, init: (VerifyEmailTipDialog.() -> Unit)) : BaseTipDialog(context) {

  var confirmCb: (() -> Unit)? = null
  var cancelCb: (() -> Unit)? = null

  /**
   * Relies on the layout from setContentView, so call it from the constructor's init block or
   * later.
   */
  fun buttonResId(resId: Int) {
    findViewById<Button>(R.id.bt_verify_email).setText(resId)
  }

  fun msgResId(resId: Int) {
    findViewById<TextView>(R.id.tv_msg).setText(resId)
  }

  init {
    setContentView(R.layout.dialog_verify_email_tip)

    initDialog()

    findViewById<Button>(R.id.bt_verify_email).throttleClicks {
      confirmCb?.invoke()
      cancel()
    }

    findViewById<TextView>(R.id.tv_close).throttleClicks {
      cancelCb?.invoke()
      cancel()
    }

    findViewById<ImageView>(R.id.iv_close).throttleClicks {
      cancelCb?.invoke()
      cancel()
    }

    init.invoke(this)
  }
}
