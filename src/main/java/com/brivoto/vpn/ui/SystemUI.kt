/*
 * Extension helpers for Android system UI: detecting a navigation bar, reading framework bar
 * heights, toggling immersive full screen and translucent bars, and showing or hiding the soft
 * keyboard. setTranslucent keeps each bar's original color in a decorView tag when enabling and
 * reads it back when disabling, so enable and disable calls are meant to be paired on the same
 * window.
 */
package com.brivoto.vpn.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.brivoto.vpn.R

@SuppressLint("ObsoleteSdkInt")
fun Activity.checkHasNavigationBar(): Boolean {
  // Real metrics include the area taken by system decorations, and plain metrics do not. Any
  // surplus in either dimension, for example a real height of 2340 against 2214, means bars take
  // space.
  val realDisplayMetrics = DisplayMetrics()
  windowManager.defaultDisplay.getRealMetrics(realDisplayMetrics)

  val standardDisplayMetrics = DisplayMetrics()
  windowManager.defaultDisplay.getMetrics(standardDisplayMetrics)
  return realDisplayMetrics.widthPixels - standardDisplayMetrics.widthPixels > 0
    || realDisplayMetrics.heightPixels - standardDisplayMetrics.heightPixels > 0
}

fun Context.getNavigationBarHeight(): Int {
  // Looks up the framework's own dimen by name. getIdentifier returns 0 when no such resource
  // exists, which falls through to 0 pixels.
  val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
  if (resourceId > 0) {
    return resources.getDimensionPixelSize(resourceId)
  }
  return 0
}

fun Context.getStatusBarHeight(): Int {
  // Same lookup as getNavigationBarHeight, applied to the status bar dimen.
  val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
  if (resourceId > 0) {
    return resources.getDimensionPixelSize(resourceId)
  }
  return 0
}

fun Context.isOpenKeyboard(): Boolean {
  val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  return inputMethodManager.isActive
}

fun Window.setFullScreen(enable: Boolean) {
  decorView.run {
    // Enabling ORs the three flags in. Disabling ANDs with their inverted mask, which clears only
    // those bits and keeps any others already set.
    systemUiVisibility = if (enable) {
      systemUiVisibility or (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    } else {
      systemUiVisibility and (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION).inv()
    }
  }
}

fun Window.setTranslucent(
  enable: Boolean = true,
  statusBar: Boolean = true,
  navigationBar: Boolean = true
): Boolean {

  val decorView = this.decorView
  // Flags are collected in this local and written back once at the end, so the view sees a single
  // change.
  var systemUiVisibility = decorView.systemUiVisibility

  if (enable) {
    systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
  } else {
    systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv()
  }

  if (statusBar) {
    if (enable) {
      // Set the status bar to be transparent
      if (decorView.getTag(R.id.tag_status_bar_color) == null) {
        decorView.setTag(R.id.tag_status_bar_color, this.statusBarColor)
      }
      this.statusBarColor = Color.TRANSPARENT
      systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    } else {
      // Restores the color saved on enable; if enable never ran for this bar, the current color is
      // left as it is.
      val oldColor = decorView.getTag(R.id.tag_status_bar_color)
      if (oldColor != null) {
        this.statusBarColor = oldColor as Int
      }
      systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_STABLE.inv()
    }
  }

  if (navigationBar) {
    if (enable) {
      // Set the navigation bar to be transparent
      if (decorView.getTag(R.id.tag_navigation_bar_color) == null) {
        decorView.setTag(R.id.tag_navigation_bar_color, this.navigationBarColor)
      }
      this.navigationBarColor = Color.TRANSPARENT
      systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      // FLAG_LAYOUT_NO_LIMITS lets the window draw past the screen decorations, under the now
      // transparent navigation bar.
      this.setFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    } else {
      val oldColor = decorView.getTag(R.id.tag_navigation_bar_color)
      if (oldColor != null) {
        this.navigationBarColor = oldColor as Int
      }
      systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION.inv()
      this.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }
  }

  decorView.systemUiVisibility = systemUiVisibility

  return true
}

fun Context.switchKeyboard(target: View, open: Boolean) {
  val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  // Showing the keyboard needs the target view itself, while hiding it goes through the view's
  // window token.
  if (open) {
    inputMethodManager.showSoftInput(target, 0)
  } else {
    inputMethodManager.hideSoftInputFromWindow(target.windowToken, 0)
  }
}
