/*
 * Shows a spinning loading icon that fades in when the spin starts and fades out before the spin
 * ends. loading() starts an endlessly repeating rotation after a 300 ms delay, and the rotation's
 * start listener makes the view visible and runs a 400 ms fade-in. stop() runs a 400 ms fade-out
 * whose end hides the view and ends the rotation. The rotation's own end listener then hides the
 * view again and ends any fade-in still running. The three animators all write the same alpha,
 * rotation and visibility, and the view begins invisible until loading() is called.
 */
package com.brivoto.vpn.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.brivoto.vpn.R

class LoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(
    context,
    attrs,
    defStyleAttr
) {

    /**
     * Multiplies both the sweep and the duration. With 5, one cycle turns 0→1800° over 2000 ms, so
     * each cycle is five turns and the ease-in-out curve spans all five rather than each single
     * turn.
     */
    private val factor = 5

    private val rotationAnimator: ValueAnimator
    /**
     * lateinit because the rotation's start listener refers to this animator, which is created
     * after the rotation. The listener runs only once loading() starts the rotation, and by then
     * init has assigned it.
     */
    private lateinit var startAlphaAnimator: ValueAnimator
    private val stopAlphaAnimator: ValueAnimator

    init {
        visibility = View.INVISIBLE
        alpha = 1f
        setImageResource(R.drawable.ic_loading)

        rotationAnimator = ValueAnimator.ofFloat(0f, 360f * factor).apply {
            interpolator = PathInterpolator(0.42f, 0f, 0.58f, 1f)
            duration = 400L * factor
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                // The modulo keeps the rotation inside 0–360: an animated value of 725° is set as
                // 5°.
                val value = it.animatedValue as Float % 360
                rotation = value
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    visibility = View.VISIBLE
                    startAlphaAnimator.start()
                }

                override fun onAnimationEnd(animation: Animator?) {
                    visibility = View.INVISIBLE

                    // Ending a fade-in that is still running fires its end listener, which leaves
                    // alpha at 1.
                    startAlphaAnimator.end()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }

            })
        }

        startAlphaAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = LinearInterpolator()
            duration = 400L
            addUpdateListener {
                alpha = it.animatedValue as Float
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    // Sets the exact final value in case the last update frame did not land on 1.
                    alpha = 1f
                }

                override fun onAnimationStart(animation: Animator?) {
                    // Starts from fully transparent even though init leaves alpha at 1.
                    alpha = 0f
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }
            })
        }

        stopAlphaAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            interpolator = LinearInterpolator()
            duration = 400L
            addUpdateListener {
                alpha = it.animatedValue as Float
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    alpha = 0f

                    // The view is hidden before the rotation is ended. Ending the rotation fires
                    // its end listener, which hides the view again and ends the fade-in.
                    visibility = View.INVISIBLE

                    rotationAnimator.end()
                }

                override fun onAnimationStart(animation: Animator?) {
                    alpha = 1f
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }
            })
        }
    }

    fun loading() {
        // The 300 ms delay is set again on every call, so each loading() waits before the view
        // starts turning.
        rotationAnimator.startDelay = 300L

        rotationAnimator.start()
    }

    /**
     * The rotation keeps spinning during the 400 ms fade-out and is ended only by the fade-out's
     * end listener.
     */
    fun stop() {
        stopAlphaAnimator.start()
    }

}
