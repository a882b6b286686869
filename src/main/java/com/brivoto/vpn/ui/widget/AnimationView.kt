/*
 * Draws two vector-drawable bitmaps, a shell logo and a rocket, scales them, places them at fixed
 * fractions of the screen size, and slides them vertically with two 500 ms animators that are
 * started together. The public start methods set a shared state before running the animators, and
 * each update listener reads that state to pick a direction: CONNECTED moves both images up and
 * fades the rocket in, and DISCONNECTED plays the reverse. The listeners write translation and
 * alpha fields, and onDraw turns them into matrices and paint alpha on every frame. When no
 * visible change is needed, the animators are ended instead of started, so the images snap to
 * their final place.
 */
package com.brivoto.vpn.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.animation.PathInterpolator

import com.brivoto.vpn.R
import com.brivoto.vpn.ui.getStatusBarHeight
import com.brivoto.vpn.util.getBitmapFromVectorDrawable

class AnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    enum class State {
        CONNECTED,
        DISCONNECTED,
        IDLE
    }

    /**
     * Duration in milliseconds shared by both animators, so the shell and rocket motions finish
     * together.
     */
    private val DURATION_TIME: Long = 500
    private var START_DELAY: Long = 0

    private val stateBarHeight = context.getStatusBarHeight()
    private val defaultDisplay = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    private val screenWidth: Int
    private val screenHeight: Int
    val shellBitmap: Bitmap
    val rocketBitmap: Bitmap
    private val shellMatrix: Matrix
    private val rocketMatrix: Matrix
    private val shellPaint: Paint
    private val rocketPaint: Paint
    private var shellX = 0f
    private var shellY = 0f
    private var shellHeight = 0
    private var rocketX = 0f
    private var rocketY = 0f
    private var rocketHeight = 0

    /**
     * Current vertical offsets, where negative means upward; the update listeners write them and
     * onDraw reads them.
     */
    private var shellTranslateDistance = 0f
    private val shellTranslateDistanceTotal: Float
    private var rocketTranslateDistance = 0f
    private val rocketTranslateDistanceTotal: Int

    /**
     * rocketAlpha starts at 0, so the rocket stays invisible until a connect animation runs.
     */
    private var rocketAlphaTotal = 255
    private var rocketAlpha = 0

    private var state: State
    private val shellAnimator: ValueAnimator
    private val rocketAnimator: ValueAnimator

    init {
        screenWidth = DisplayMetrics().apply {
            defaultDisplay.getMetrics(this)
        }.widthPixels
        // screenHeight excludes the status bar, and every y position below adds stateBarHeight
        // back, so positions are fractions of the area under the status bar, expressed in screen
        // coordinates.
        screenHeight = DisplayMetrics().run {
            defaultDisplay.getMetrics(this)
            heightPixels - stateBarHeight
        }
        shellBitmap = context.getBitmapFromVectorDrawable(R.drawable.ic_logo_shell)
            .run {
                // Width is a fraction of screen width and height keeps a fixed ratio to that
                // width; a 1080 px wide screen gives a 307 x 107 px shell.
                val destWidth = screenWidth * 0.28456f
                zoomImg(this, destWidth.toInt(), (0.3496392f * destWidth).toInt())
            }
        rocketBitmap = context.getBitmapFromVectorDrawable(R.drawable.ic_rocket)
            .run {
                val destWidth = screenWidth * 0.65822667f
                // A 1080 px wide screen gives a rocket of 710 x 663 px.
                zoomImg(this, destWidth.toInt(), (0.9338627f * destWidth).toInt())
            }
        shellMatrix = Matrix()
        rocketMatrix = Matrix()

        shellPaint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }

        rocketPaint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }

        //相对于屏幕左上角计算x,y值
        shellX = screenWidth * 0.35772f
        shellY = screenHeight * 0.13987635f + stateBarHeight

        shellHeight = shellBitmap.height

        rocketX = screenWidth * 0.17066666f
        rocketY = screenHeight * 0.33462134f + stateBarHeight

        rocketHeight = rocketBitmap.height

        // At full progress the shell moves up by its own top plus its height, ending at y =
        // -shellHeight with its bottom edge at the view's top; the rocket moves up only by its own
        // height.
        shellTranslateDistanceTotal = shellY + shellHeight
        rocketTranslateDistanceTotal = rocketHeight

        state = State.IDLE

        shellAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = DURATION_TIME
            // Cubic bezier easing that starts and ends slowly.
            interpolator = PathInterpolator(0.42f, 0f, 0.58f, 1f)
            addUpdateListener {
                // Slides up out of view when connecting, back down when disconnecting
                val progress: Float = if (state == State.CONNECTED) -1 * it.animatedValue as Float else -1 * (1 - it.animatedValue as Float)
                // With shellY 300 and shellHeight 107 the total is 407, so an animated value of
                // 0.5 gives an offset of -203.5 px in either direction, moving from 0 toward -407
                // on connect and from -407 toward 0 on disconnect.
                shellTranslateDistance = progress * shellTranslateDistanceTotal
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
        }

        rocketAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = DURATION_TIME
            interpolator = PathInterpolator(0.42f, 0f, 0.58f, 1f)
            addUpdateListener {
                // Same direction mapping as the shell: CONNECTED maps 0..1 to 0..-1, and
                // DISCONNECTED maps it to -1..0.
                val progress: Float = if (state == State.CONNECTED) -1 * it.animatedValue as Float else -1 * (1 - it.animatedValue as Float)
                rocketTranslateDistance = progress * rocketTranslateDistanceTotal
                // Negating the progress turns it back into a 0..1 share of full opacity, so the
                // rocket fades in while rising and fades out while sinking; a progress of -0.4
                // gives an alpha of 102.
                rocketAlpha = (progress * rocketAlphaTotal * -1).toInt()
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
        }

    }

    /**
     * Both animators get the same delay and the same start or end call, which keeps their frames
     * in step. end() assigns the final animated value, so the update listeners still set the
     * resting offsets and alpha.
     */
    private fun startAnimation(isEnd: Boolean) {
        shellAnimator.run {
            startDelay = START_DELAY
            if (isEnd) end()
            else start()
        }

        rocketAnimator.run {
            startDelay = START_DELAY
            if (isEnd) end()
            else start()
        }
    }

    fun isAnimationRunning() = (shellAnimator.isRunning or rocketAnimator.isRunning)

    /**
     * The matrices are reset each frame, so each translation is the base position plus the current
     * offset instead of building up across frames. The rocket's paint alpha has to be set before
     * its bitmap is drawn.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        shellMatrix.reset()
        rocketMatrix.reset()
        shellMatrix.preTranslate(shellX, shellY + shellTranslateDistance)
        rocketMatrix.preTranslate(rocketX, rocketY + rocketTranslateDistance)
        rocketPaint.alpha = rocketAlpha
        canvas?.drawBitmap(shellBitmap, shellMatrix, shellPaint)
        canvas?.drawBitmap(rocketBitmap, rocketMatrix, rocketPaint)
    }

    /**
     * Switches to DISCONNECTED and slides the images back down; if the view was not CONNECTED, the
     * images are already at rest, so the animators are ended instead of replayed.
     */
    fun startInAnimation() {
        val isEnd = state != State.CONNECTED
        state = State.DISCONNECTED
        startAnimation(isEnd)
    }

    /**
     * Switches to CONNECTED; a repeated call while already CONNECTED ends the animators at the
     * raised position instead of replaying the motion from the start.
     */
    fun startOutAnimation() {
        val isEnd = state == State.CONNECTED
        state = State.CONNECTED
        startAnimation(isEnd)
    }

    /**
     * Scales the bitmap by separate x and y factors to exactly newWidth by newHeight, with
     * filtering on, and returns a new bitmap.
     */
    fun zoomImg(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val matrix = Matrix()
        matrix.postScale(newWidth.toFloat() / width, newHeight.toFloat() / height)
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true)
    }
}
