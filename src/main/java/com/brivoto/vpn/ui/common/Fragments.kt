/*
 * Same helpers as the activity ones, but the helper fragment goes into this fragment's child
 * fragment manager, so it is tied to this fragment rather than to the activity.
 */
package com.brivoto.vpn.ui.common

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

inline fun <reified T : Activity> Fragment.openForResult(
    params: Array<Pair<String, Any>>,
    noinline callback: (resultCode: Int, data: Intent?) -> Unit
) {
    with(ForResultFragment()) {
        init<T>(params, callback)
        // this@openForResult is needed because inside with the receiver is the new helper, whose
        // own child manager would otherwise be used.
        this@openForResult.childFragmentManager.beginTransaction().add(this, "forResult").commitAllowingStateLoss()
    }
}

fun Fragment.openForResult(
    intent: Intent?,
    callback: (resultCode: Int, data: Intent?) -> Unit
) {
    with(ForResultFragment().apply {
        init(intent, callback)
    }) {
        this@openForResult.childFragmentManager.beginTransaction().add(this, "forResult").commitAllowingStateLoss()
    }
}
