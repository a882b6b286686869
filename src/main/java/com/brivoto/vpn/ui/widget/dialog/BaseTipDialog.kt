/*
 * Shared base for centred tip dialogs using the AppDialog style. Subclasses set their content view
 * and then call initDialog, which sizes the window from the screen width, halves the background
 * dim and stops outside taps from dismissing.
 */
package com.brivoto.vpn.ui.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.WindowManager
import com.brivoto.vpn.R
import com.brivoto.vpn.util.screenWidthPixel

open class BaseTipDialog(context: Context) : Dialog(context, R.style.AppDialog) {

  fun initDialog() {

    window!!.decorView.setPadding(0, 0, 0, 0)

    val lp = window!!.attributes
    // For example, on a screen 1080 px wide the width is 868 and the height is 1125 (868 times the
    // ratio, truncated).
    lp.width = (window!!.context.screenWidthPixel * 0.804).toInt()
    lp.height = (lp.width * 1.296849087893864).toInt()
    window!!.attributes = lp

    window!!.setDimAmount(0.5f) // 设置背景透明度
    window!!.setFlags(
      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
    ) // 设置可点击外部区域

    setCanceledOnTouchOutside(false)
  }

}
