/*
 * Scrolls single-line text back and forth when it is wider than the view, using a handler that
 * posts one scroll message every 16 ms. start() measures how far the text overflows and posts the
 * first MSG_SCROLL. Each scroll message runs execute(), which moves scrollX by step and posts the
 * next message. It waits reverseDelay at the far end and restartDelay back at the start.
 * Attaching, regaining window focus and text changes post a delayed MSG_START, while detaching,
 * losing focus and text changes cancel. Every state change is reported through statusChanged.
 */
package com.brivoto.vpn.ui.widget

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.lang.ref.WeakReference

/**
 * 跑马灯TextView<br>
 *
 *
 * 1.使用setStartDelay(...)设置startDelay<br></br>
 * 2.滚动至结尾后等待reverseDelay(使用setReverseDelay(...)设置)<br></br>
 * 3.回滚至start后等待restartDelay(使用setRestartDelay(...)设置)<br></br>
 * 4.重新滚动，重复2与3<br></br>
 * 5.滚动指定次数后使用状态SCROLLED(使用setMaxRunTimes(...)来指定)<br></br>
 */
open class MarqueeTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(
    context, attrs, defStyleAttr
) {
    /**
     * IDLE is the only state from which start() runs. SCROLLED is reached after maxRunTimes round
     * trips, and it stays until cancel() returns the view to IDLE.
     */
    enum class Status {
        IDLE, SCROLLING, SCROLLED
    }

    /**
     * Called only from change(), so it fires just when the state actually differs.
     */
    var statusChanged: (Status) -> Unit
    private var state: Status
    var step: Int
    var startDelay: Long
    var restartDelay: Long
    var reverseDelay: Long
    /**
     * -1 means the text repeats its round trips without end.
     */
    var maxRunTimes: Int
    /**
     * When true, the backward pass is posted with position 0, so the text jumps to the start in a
     * single frame and that counts as one run.
     */
    var immediateBack: Boolean
    private var canScrollLength = 0
    private var runTimes = 0
    private var forward: Boolean
    /**
     * The boolean lets cancel() reset scrollX only on a real move to IDLE.
     */
    private fun change(newState: Status): Boolean {
        if (newState == state) {
            return false
        }
        state = newState
        statusChanged(newState)
        return true
    }

    private fun computeScrollLength(): Int {
        val temp = text.toString()
        if (TextUtils.isEmpty(temp)) {
            return 0
        }
        if (measuredWidth > 0) {
            val width = measuredWidth
            val tWidth = paint.measureText(temp).toInt()
            // This is how far the text overflows the area inside the padding. A 500 px text in a
            // 300 px view with 10 px padding on each side gives 500 − 300 + 20 = 220.
            return tWidth - width + paddingStart + paddingEnd
        }
        return 0
    }

    private fun postScroll(delayMillis: Long, initX: Int) {
        // Drops any pending scroll message, so only one scroll chain is ever queued.
        mHandler.removeMessages(MSG_SCROLL)
        val message = mHandler.obtainMessage(MSG_SCROLL, initX, 0)
        mHandler.sendMessageDelayed(message, delayMillis)
    }

    private fun execute(initX: Int) {
        if (forward) {
            scrollForward(initX)
        } else {
            scrollBackward(initX)
        }
    }

    private fun scrollForward(initX: Int) {
        var initX = initX
        initX += step
        // Clamps the position so the last frame stops exactly at the overflow length rather than
        // past it.
        if (initX > canScrollLength) {
            initX = canScrollLength
        }
        scrollX = initX
        if (initX < canScrollLength) {
            postScroll(INTERVAL, initX)
        } else {
            forward = false
            // The direction flips here, and the backward pass begins after reverseDelay.
            postScroll(reverseDelay, if (immediateBack) 0 else canScrollLength - step)
        }
    }

    private fun scrollBackward(initX: Int) {
        var initX = initX
        initX -= step
        if (initX <= 0) {
            initX = 0
        }
        scrollX = initX
        if (initX > 0) {
            postScroll(INTERVAL, initX)
        } else {
            // With maxRunTimes 3, the third return to the start cancels the scroll. The listener
            // then sees IDLE and then SCROLLED, and scrollX is back at 0.
            if (maxRunTimes != -1) { //最大运行次数不为无限次数
                runTimes++
                if (runTimes >= maxRunTimes) {
                    //次数已经达到，跳出动画
                    cancel()
                    change(Status.SCROLLED)
                    return
                }
            }
            forward = true
            postScroll(restartDelay, step)
        }
    }

    /**
     * 开始滚动
     * @return 是否开始成功，若返回false请检查当前状态是否处于IDLE状态
     */
    open fun start(): Boolean {
        // Returns false when the state is not IDLE or when the text fits in the view, so nothing
        // is posted.
        if (state != Status.IDLE) {
            return false
        }
        canScrollLength = computeScrollLength()
        if (canScrollLength <= 0) {
            return false
        }
        forward = true
        runTimes = 0
        postScroll(0, step)
        change(Status.SCROLLING)
        return true
    }

    /**
     * force cancels any running scroll first. Removing a pending MSG_START keeps only one delayed
     * start queued.
     */
    private fun startDelay(force: Boolean = false) {
        if (force) {
            cancel()
        }
        mHandler.removeMessages(MSG_START)
        mHandler.sendEmptyMessageDelayed(MSG_START, startDelay)
    }

    open fun cancel() {
        mHandler.removeMessages(MSG_SCROLL)
        mHandler.removeMessages(MSG_START)
        if (change(Status.IDLE)) {
            scrollX = 0
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startDelay()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancel()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Scrolling pauses while the window lacks focus. When focus returns, the text scrolls
        // again from the start after startDelay.
        if (!hasWindowFocus) {
            cancel()
        } else {
            startDelay()
        }
    }

    /**
     * The weak reference keeps queued messages from holding the view. Once the view is collected,
     * messages are ignored.
     */
    class InnerHandler(view: MarqueeTextView) : Handler() {
        val weak = WeakReference(view)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            weak.get()?.let { mtv ->
                when (msg.what) {
                    MSG_SCROLL -> {
                        // arg1 carries the scroll position posted by postScroll.
                        mtv.execute(msg.arg1)
                    }
                    MSG_START -> {
                        mtv.start()
                    }
                    else -> {}
                }
            }
        }
    }

    private val mHandler: InnerHandler

    init {
        setSingleLine(true)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                textChanged: CharSequence?, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(textChanged: CharSequence?, start: Int, before: Int, count: Int) {
                // Any text edit stops the scroll and schedules a fresh start, because the overflow
                // length must be measured again.
                cancel()
                startDelay(true)
            }

            override fun afterTextChanged(textChanged: Editable?) {}
        })
        statusChanged = {}
        state = Status.IDLE
        // Truncates the density, so 2.75 gives 2 px per 16 ms frame, about 125 px per second.
        step = resources.displayMetrics.density.toInt()
        startDelay = 1000
        restartDelay = 2000
        reverseDelay = 2000
        maxRunTimes = -1
        immediateBack = true
        forward = true
        mHandler = InnerHandler(this)
    }

    companion object {
        const val TAG = "MarqueeTextView"
        const val INTERVAL: Long = 16
        const val MSG_SCROLL = 1
        const val MSG_START = 2
    }
}
