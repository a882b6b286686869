/*
 * Shows a three-state connection status as a styled toggle switch. Each of connected(),
 * connecting() and stopped() sets the status together with the checked, activated and enabled
 * flags, and changes the checked state through setCheckedNoEvent rather than as a user toggle. A
 * touch listener records that the user has touched the switch.
 */
package com.brivoto.vpn.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.kyleduo.switchbutton.SwitchButton
import com.brivoto.vpn.R
import org.jetbrains.anko.dip

class BrivotoSwitchButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SwitchButton(context, attrs, defStyleAttr) {
    enum class Status { STOPPED, CONNECTING, CONNECTED }

    var status = Status.STOPPED
    var isNeedFilterConnected: Boolean = false
    /**
     * Cleared on the first connected() call, so isNeedFilterConnected is raised only that once;
     * nothing in this class lowers it again.
     */
    private var isFirstInitConnected = true

    init {
        this.animationDuration = 300
        this.backDrawable = context.getDrawable(R.drawable.switchbutton_back_drawable)
        this.setFadeBack(false)
        this.setThumbDrawable(context.getDrawable(R.drawable.switchbutton_thumb))
        this.setThumbSize(dip(62), dip(62))
        this.setThumbRangeRatio(2.555066f)
        this.setThumbMargin(dip(5.625f), dip(5.625f), dip(5.625f), dip(5.625f))
    }

    fun connected() {
        if (isFirstInitConnected) {
            isFirstInitConnected = false
            isNeedFilterConnected = true
        }
        status = Status.CONNECTED
        setCheckedNoEvent(true)
        isActivated = true
        isEnabled = true
    }

    fun connecting() {
        status = Status.CONNECTING
        setCheckedNoEvent(true)
        // Checked but disabled, so the user cannot toggle the switch while a connection is in
        // progress.
        isActivated = false
        isEnabled = false
    }

    fun stopped() {
        status = Status.STOPPED
        setCheckedNoEvent(false)
        isActivated = false
        isEnabled = true
    }

    val isConnected: Boolean get() = status == Status.CONNECTED

    val isConnecting: Boolean get() = status == Status.CONNECTING

    val isStopped: Boolean get() = status == Status.STOPPED

    var isUserAction: Boolean = false

    init{
        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Returning false leaves the event unconsumed, so the switch still handles the
                // touch; isUserAction is never reset here.
                isUserAction = true
                return false
            }
        })
    }
}
