/*
 * Lets an activity start another activity, or ask for permissions, and get the outcome through a
 * callback. Each helper fills in a headless fragment and adds it; once attached, the fragment
 * makes the request, calls back and removes itself. The last two helpers hide or show the soft
 * keyboard for a view.
 */
package com.brivoto.vpn.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

inline fun <reified T : Activity> FragmentActivity.openForResult(
    params: Array<Pair<String, Any>>,
    noinline callback: (resultCode: Int, data: Intent?) -> Unit
) {
    with(ForResultFragment()) {
        // init has to come before the add, because the fragment reads these fields when it is
        // attached.
        init<T>(params, callback)
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        supportFragmentManager.beginTransaction().add(this, "forResult").commitAllowingStateLoss()
    }
}

fun FragmentActivity.openForResult(
    intent: Intent?,
    callback: (resultCode: Int, data: Intent?) -> Unit
) {
    val fragment = ForResultFragment().apply {
        init(intent, callback)
    }

    supportFragmentManager.beginTransaction().add(fragment, "forResult").commitAllowingStateLoss()
}

fun FragmentActivity.openForResultTest(
    intent: Intent?,
    callback: (resultCode: Int, data: Intent?) -> Unit
) {
    val fragment = ForResultFragment().apply {
        init(intent, callback)
    }

    supportFragmentManager.beginTransaction().add(fragment, "forResult").commitAllowingStateLoss()
}

fun FragmentActivity.checkPermissions(
    permissions: Array<String>,
    callback: (granted: Boolean) -> Unit
) {
    with(CheckPermissionsFragment()) {
        init(permissions, callback)
        supportFragmentManager.beginTransaction().add(this, "checkPermissions")
            .commitAllowingStateLoss()
    }
}

fun Context.hideSoftInput(view: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Only asks to hide when the input method is active; the view's window token picks the window.
    if (imm.isActive) {
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

fun Context.showSoftInput(view: View) {
    view.requestFocus()
    view.isFocusable = true
    view.isFocusableInTouchMode = true
    // Runs on the main thread and shows the keyboard 300 ms later, giving the focus change time to
    // apply.
    MainScope().launch {
        delay(300)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, 0)
    }
}
