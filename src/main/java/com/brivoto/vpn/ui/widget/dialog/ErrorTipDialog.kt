/*
 * Shows an undimmed, banner-style error tip pinned to the top of the screen. The init block
 * inflates the layout, sizes and positions the window, and wires the close icon to cancel.
 * setContentShow then fills in the title and message and shows the dialog.
 */
package com.brivoto.vpn.ui.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.brivoto.vpn.R
import com.brivoto.vpn.util.dp2px
import com.brivoto.vpn.util.screenWidthPixel
import com.brivoto.vpn.util.throttleClicks

class ErrorTipDialog(context: Context) : Dialog(context, R.style.ErrorTipDialog) {

  init {
    setContentView(R.layout.dialog_error_tip)

    window!!.decorView.setPadding(0, 0, 0, 0)

    val lp = window!!.attributes
    lp.width = (context.screenWidthPixel * 0.9333333333333333).toInt()
    lp.width += dp2px(context, 5f)
    // Height is derived from the width after its extra 5 dp was added, so it scales with that too,
    // and then gets its own 5 dp.
    lp.height = (lp.width * 0.26785714285714285).toInt()
    lp.height += dp2px(context, 5f)
    window!!.attributes = lp

    window!!.setGravity(Gravity.TOP)
    window!!.setDimAmount(0.0f) // 设置背景透明度
    window!!.setFlags(
      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
    ) // 设置可点击外部区域

    setCanceledOnTouchOutside(false)

    findViewById<View>(R.id.iv_cancel_click).throttleClicks {
      cancel()
    }
  }

  fun setContentShow(title: String, content: String) {
    findViewById<TextView>(R.id.tv_title).text = title

    findViewById<TextView>(R.id.tv_content).text = content

    this.show()
  }
}
