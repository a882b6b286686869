/*
 * Exposes the Material fast-out-slow-in interpolator and a 250 ms duration as shared snackbar
 * animation constants.
 */
package com.brivoto.vpn.ui.widget

import android.view.animation.Interpolator
import com.google.android.material.animation.AnimationUtils

object SnackbarAnimation {
    val FAST_OUT_SLOW_IN_INTERPOLATOR: Interpolator
        get() = AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR as Interpolator
    const val ANIMATION_DURATION: Long =
        250
}
