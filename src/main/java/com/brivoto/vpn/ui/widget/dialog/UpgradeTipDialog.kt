/*
 * Upgrade prompt on the shared tip-dialog frame. The upgrade button runs confirmCb, while both the
 * close text and the close icon run cancelCb, and every path then cancels the dialog.
 */
package com.brivoto.vpn.ui.widget.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brivoto.vpn.R
import com.brivoto.vpn.util.throttleClicks

class UpgradeTipDialog(context: Context, init: (UpgradeTipDialog.() -> Unit)) : BaseTipDialog(context) {

  /**
   * Optional; if it is unset, the button only cancels the dialog.
   */
  var confirmCb: (() -> Unit)? = null
  var cancelCb: (() -> Unit)? = null

  init {
    setContentView(R.layout.dialog_upgrade_tip_v2)

    initDialog()

    findViewById<ConstraintLayout>(R.id.bt_upgrade).throttleClicks {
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
