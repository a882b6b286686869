/*
 * Paints a header backdrop: a full-width colored band whose center part reaches lower, joined to
 * the sides by curved fillets, with a light pill shape and a logo bitmap drawn on top. All
 * geometry is computed once from screen-size fractions below the status bar, and the path is
 * rebuilt from it on every draw. The band color is the only animated value: two 500 ms ARGB
 * animators move between a purple and a dark navy. The animator is picked from the shared state,
 * which the public start methods set just before calling startColorAnimation. As in AnimationView,
 * a request that needs no change ends the animator instead of starting it.
 */
package com.brivoto.vpn.ui.widget

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import com.brivoto.vpn.R
import com.brivoto.vpn.ui.getStatusBarHeight
import com.brivoto.vpn.util.getBitmapFromVectorDrawable

class HeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class State {
        CONNECTED, DISCONNECTED, IDLE
    }

    /**
     * #5743B5 is rgb(87, 67, 181), the end color of inColorAnimator, so the idle header matches
     * the disconnected one.
     */
    private var paintColor: Int = Color.parseColor("#5743B5")
    private var state: State = State.IDLE
    val path = Path()
    val pathRound = Path()
    val paint: Paint
    private val bgPaint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
    }
    /**
     * Fill for the pill that is drawn over the bottom of the center band.
     */
    val paintRound = Paint(Paint.ANTI_ALIAS_FLAG).apply{
        style = Paint.Style.FILL
        color = Color.parseColor("#F2F4F7")
    }

    private val defaultDisplay = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    private val stateBarHeight = context.getStatusBarHeight()
    private val screenWidth: Int
    private val screenHeight: Int
    private val bgBitmapLeftX: Float
    private val bgBitmapTopY: Float
    private val rect1BottomY: Int
    private val rect2BottomY: Int
    private val rectRoundTopY: Int
    private val rectRoundBottomY: Int
    private val rectRoundRadio: Int
    private val rect2LeftX: Int
    private val rect2RightX: Int
    private var quad1ControlX: Int = 0
    private var quad2ControlX: Int = 0
    private var quadControlY: Int = 0
    val bgBitmap: Bitmap

    private val outColorAnimator: ValueAnimator
    private val inColorAnimator: ValueAnimator

    companion object {
        const val START_DELAY: Long = 0
        const val DURATION_TIME: Long = 500
    }

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = paintColor
        }

        screenWidth = DisplayMetrics().apply {
            defaultDisplay.getMetrics(this)
        }.widthPixels
        screenHeight = DisplayMetrics().run {
            defaultDisplay.getMetrics(this)
            heightPixels - stateBarHeight
        }

        //相对于屏幕左上角计算x,y值
        bgBitmapLeftX = screenWidth * 0.11333334f
        bgBitmapTopY = screenHeight * 0.026275115f + stateBarHeight
        // rect2BottomY is computed from the same fraction of screen height as rocketY in
        // AnimationView.
        rect1BottomY = (screenHeight * 0.26506954f).toInt() + stateBarHeight
        rect2BottomY = (screenHeight * 0.33462134f).toInt() + stateBarHeight
        // The pill's radius is about half its height, so its ends are close to semicircles: a 2200
        // px tall area gives top 610, bottom 861 and radius 125, before the status-bar offset.
        rectRoundTopY = (screenHeight * 0.27743432f).toInt() + stateBarHeight
        rectRoundBottomY = (screenHeight * 0.39180836f).toInt() + stateBarHeight
        rectRoundRadio = (screenHeight * 0.057187017f).toInt()
        rect2LeftX = (screenWidth * 0.264f).toInt()
        // rect2RightX mirrors rect2LeftX, so the center band is horizontally centered; a 1080 px
        // width gives 285 to 795.
        rect2RightX = screenWidth - rect2LeftX
        // The control points sit near the outer edges and just below the band bottom: with
        // rect1BottomY 663 and rect2BottomY 816, quadControlY is 817, and quad1ControlX is 62 for
        // rect2LeftX 285, so each curve drops steeply near the screen edge and flattens into the
        // band's corner.
        quad1ControlX = (rect2LeftX * 0.21902017f).toInt()
        quad2ControlX = screenWidth - quad1ControlX
        quadControlY = ((rect2BottomY - rect1BottomY) * 1.0067114f + rect1BottomY).toInt()
        bgBitmap = context.getBitmapFromVectorDrawable(R.drawable.ic_logo_bg)
            .run {
                val destWidth = screenWidth * 0.80868f
                zoomImg(this, destWidth.toInt(), (0.4814595f * destWidth).toInt())
            }

        // The out animator goes from purple to navy and the in animator goes back; ArgbEvaluator
        // blends the packed colors channel by channel.
        outColorAnimator = ValueAnimator().apply {
            setObjectValues(
                Color.rgb(87, 67, 181)
                , Color.rgb(20, 28, 73)
            )
            setEvaluator(ArgbEvaluator())
            setAnimator()
        }

        inColorAnimator = ValueAnimator().apply {
            setObjectValues(
                Color.rgb(20, 28, 73)
                , Color.rgb(87, 67, 181)
            )
            setEvaluator(ArgbEvaluator())
            setAnimator()
        }

    }

    /**
     * Attaches the shared update listener and duration to whichever animator it is called on
     * inside apply.
     */
    private fun ValueAnimator.setAnimator() {
        addUpdateListener {
            update(it)
        }
        duration = DURATION_TIME
    }

    /**
     * Depends on the caller having already set state: CONNECTED selects outColorAnimator, and any
     * other state selects inColorAnimator.
     */
    private fun startColorAnimation(isEnd: Boolean) {
        if (state == State.CONNECTED) outColorAnimator.run {
            startDelay = START_DELAY
            if (isEnd) end()
            else start()
        }
        else inColorAnimator.run {
            startDelay = START_DELAY
            if (isEnd) end()
            else start()
        }
    }

    private fun update(animator: ValueAnimator) {
        // The animator yields a packed Int color, which onDraw copies into paint on the next
        // frame.
        paintColor = animator.animatedValue as Int
        invalidate()
    }

    fun isAnimationRunning() = (inColorAnimator.isRunning or outColorAnimator.isRunning)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The paths are cleared and rebuilt from the fixed fields on every draw; without reset,
        // the contours would pile up from frame to frame.
        path.reset()
        pathRound.reset()
        path.addRect(0f, 0f, screenWidth.toFloat(), rect1BottomY.toFloat(), Path.Direction.CCW)
        path.addRect(rect2LeftX.toFloat(), 0f, rect2RightX.toFloat(), rect2BottomY.toFloat(), Path.Direction.CCW)
        // Each side contour runs from the wide band's bottom corner along the curve to the center
        // band's bottom corner, then back up its side; the fill closes the shape, which fills the
        // gap between the two rectangles with a curved fillet.
        path.moveTo(0f, rect1BottomY.toFloat())
        path.quadTo(quad1ControlX.toFloat(),
            quadControlY.toFloat(), rect2LeftX.toFloat(), rect2BottomY.toFloat())
        path.lineTo(rect2LeftX.toFloat(), rect1BottomY.toFloat())

        path.moveTo(screenWidth.toFloat(), rect1BottomY.toFloat())
        path.quadTo(quad2ControlX.toFloat(),
            quadControlY.toFloat(), rect2RightX.toFloat(), rect2BottomY.toFloat())
        path.lineTo(rect2RightX.toFloat(), rect1BottomY.toFloat())

        pathRound.addRoundRect(rect2LeftX.toFloat(), rectRoundTopY.toFloat(), rect2RightX.toFloat(), rectRoundBottomY.toFloat(), rectRoundRadio.toFloat(), rectRoundRadio.toFloat(), Path.Direction.CCW)

        paint.color = paintColor
        canvas?.drawPath(path, paint)

        // Drawn after the band, so the pill covers the band's lower part between rectRoundTopY and
        // rect2BottomY.
        canvas?.drawPath(pathRound, paintRound)
        // The logo bitmap is drawn last and sits above both shapes.
        canvas?.drawBitmap(bgBitmap, bgBitmapLeftX, bgBitmapTopY, bgPaint)
    }

    /**
     * Moves to DISCONNECTED; unless the header was CONNECTED it already shows the purple, so the
     * in animator is ended at its final color instead of played.
     */
    fun startInColorAnimation() {
        val isEnd = state != State.CONNECTED
        state = State.DISCONNECTED
        startColorAnimation(isEnd)
    }

    /**
     * Moves to CONNECTED and fades to navy; a repeated call while CONNECTED ends the out animator
     * at navy.
     */
    fun startOutColorAnimation() {
        val isEnd = state == State.CONNECTED
        state = State.CONNECTED
        startColorAnimation(isEnd)
    }

    /**
     * Same resampling as in AnimationView: x and y scale separately to reach the exact target
     * size, so a 1080 px width gives an 873 x 420 logo background.
     */
    fun zoomImg(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val matrix = Matrix()
        matrix.postScale(newWidth.toFloat() / width, newHeight.toFloat() / height)
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true)
    }
}
