/*
 * Opens activity T for a result and, when it succeeds and the caller's callback does not take
 * over, goes to the home screen and closes the current activity.
 */
package com.brivoto.vpn.ui.common

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.brivoto.vpn.ui.home.HomeActivity
import org.jetbrains.anko.startActivity

inline fun <reified T : Activity> FragmentActivity.navToPageAndDealResultBackHome(
    params: Array<Pair<String, Any>>,
    isFinishSelf: Boolean = true,
    noinline navControlCb: (data: Intent) -> Boolean
) {
    val cb = cb@{ resultCode: Int, data: Intent? ->
        if (resultCode == Activity.RESULT_OK) {
            // Null data or a false return from navControlCb leads home; IS_FROM_REGISTER is copied
            // from data, false when data or the extra is absent.
            if (data == null || !navControlCb(data)) {
                startActivity<HomeActivity>(
                    HomeActivity.IS_FROM_REGISTER to (data?.getBooleanExtra(
                        HomeActivity.IS_FROM_REGISTER,
                        false
                    ) ?: false)
                )

                // With the check below, the activity finishes once after opening home whatever
                // isFinishSelf is; the flag only decides for other result codes.
                if (!isFinishSelf) {
                    finish()
                }
            } else {
                // the caller handled the navigation itself
                return@cb
            }
        }

        if (isFinishSelf) {
            finish()
        }
    }

    openForResult<T>(params, cb)
}
