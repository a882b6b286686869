/*
 * Checks two helpers that screens share, using AboutActivity. The window is made translucent at
 * creation, and setTranslucent(false) must undo both its window flag and its layout flags.
 * checkPermissions requests through a fragment tagged checkPermissions. Recreating the activity
 * mid-request must not send the request again, and the empty result the system gives must reach
 * the callback as a denial.
 */
package com.brivoto.vpn.ui

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.ui.about.AboutActivity
import com.brivoto.vpn.ui.common.CheckPermissionsFragment
import com.brivoto.vpn.ui.common.checkPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What every screen shares: translucent bars and the permission request helper. */
class ScreenHelpersTest : AppTest() {

    @Test
    fun barsMadeTranslucentOnCreateCanBeMadeNormalAgain() {
        val window = Robolectric.buildActivity(AboutActivity::class.java).setup().get().window
        // These flags let content draw under the system bars; none may stay set once translucency
        // is turned off.
        val layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        assertNotEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.setTranslucent(false)
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        assertEquals(0, window.decorView.systemUiVisibility and layoutFlags)
    }

    @Test
    fun aPermissionIsAskedOnceAcrossRecreationAndAnInterruptedRequestIsNoGrant() {
        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup()
        val granted = mutableListOf<Boolean>()
        screen.get().checkPermissions(arrayOf(Manifest.permission.CAMERA)) { granted += it }
        // Idling the main looper lets the helper's fragment be added and send its request.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen.get()).lastRequestedPermission.requestedPermissions.single())
        screen.recreate() // the phone is turned while the system dialog shows
        shadowOf(Looper.getMainLooper()).idle()
        // The recreated activity sends no new request, so the permission is asked once across both
        // instances.
        assertNull(shadowOf(screen.get()).lastRequestedPermission)
        // The system ends the interrupted request with empty arrays
        screen.get().supportFragmentManager.findFragmentByTag("checkPermissions")!!
            .onRequestPermissionsResult(CheckPermissionsFragment.REQUEST_CODE, emptyArray(), IntArray(0))
        // Empty permission and result arrays count as not granted, so the callback gets a single
        // false.
        assertEquals(listOf(false), granted)
    }
}
