/*
 * Drives PeerAppProxyActivity through Robolectric, with apps installed on the shadow
 * PackageManager and the selection kept in the newline-separated proxyApps preference. It checks
 * that only apps requesting INTERNET are listed, with proxied apps first and the rest by label,
 * and that a row click toggles the app in proxyApps, where choosing YouTube also adds Play
 * services. It then checks pinyin search and its empty tip, the reload on a package-added
 * broadcast, and dragging the fast scroller. All steps share one activity and one preference
 * string, so each builds on the state the previous one left.
 */
package com.brivoto.vpn.settings

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.ui.peer_app_proxy.PeerAppProxyActivity
import com.futuremind.recyclerviewfastscroll.FastScroller
import com.kyleduo.switchbutton.SwitchButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J18. Its own class: the screen caches the package list process-wide. */
class PeerAppProxyTest : AppTest() {

    /**
     * The label is set as nonLocalizedLabel, and INTERNET is requested unless internet is false,
     * which keeps such an app out of the list.
     */
    private fun install(packageName: String, label: String, internet: Boolean = true) =
        shadowOf(App.app.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
            if (internet) it.requestedPermissions = arrayOf(Manifest.permission.INTERNET)
        })

    /** Lets a frame pass so the list lays out its rows. */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Only attached child views count, so these are the rows laid out on screen, not every adapter
     * item.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun shown(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.tv_app_name).text.toString() }

    @Test
    fun listsInternetAppsProxiedFirstTogglesSearchesAndFollowsPackageChanges() {
        install("com.example.bravo", "Bravo")
        install("com.tencent.mm", "微信")
        install("com.google.android.youtube", "YouTube")
        install("com.google.android.gms", "Google Play services")
        install("com.example.offline", "Offline", internet = false)
        App.app.appPreferences.proxyApps = "com.tencent.mm"
        val picker = Robolectric.buildActivity(PeerAppProxyActivity::class.java).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.list)
        // Rows may appear only after several frames, so each poll idles the main looper for
        // another frame before counting.
        waitFor { frame(); list.childCount > 0 }
        // Offline is left out because it lacks INTERNET, 微信 leads because proxyApps already holds
        // it, and Bravo, Google Play services and YouTube follow in label order.
        assertEquals(listOf("微信", "Bravo", "Google Play services", "YouTube"), shown(list))

        // Choosing a Google app proxies Play services too
        rows(list)[3].performClick()
        waitFor { App.app.appPreferences.proxyApps.split('\n').containsAll(
            listOf("com.tencent.mm", "com.google.android.youtube", "com.google.android.gms")) }
        frame()
        // After one frame the switches must read on, off, on, on for 微信, Bravo, Play services and
        // YouTube, matching the stored selection.
        assertEquals(listOf(true, false, true, true), rows(list).map { it.findViewById<SwitchButton>(R.id.itemcheck).isChecked })
        // Tapping 微信 again removes it; splitting on newlines compares whole package names, not
        // substrings.
        rows(list)[0].performClick()
        assertTrue("com.tencent.mm" !in App.app.appPreferences.proxyApps.split('\n'))

        // A Chinese label matches by its pinyin initials; no match shows the tip
        val search = picker.findViewById<EditText>(R.id.search_et)
        search.setText("wx")
        // The filtered rows are drawn only on a later frame, so the poll idles one before each
        // look.
        waitFor { frame(); shown(list) == listOf("微信") }
        search.setText("zzz")
        waitFor { picker.findViewById<View>(R.id.no_search_results_tip_tv).visibility == View.VISIBLE }
        // Clearing the query brings the full list back, since the next step looks for Alpha among
        // the shown rows.
        search.setText("")

        // A new package reloads the list
        install("com.example.alpha", "Alpha")
        // Alpha is installed before the broadcast, so the reload that ACTION_PACKAGE_ADDED
        // triggers can find it.
        App.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.alpha")))
        waitFor { frame(); "Alpha" in shown(list) }

        // Dragging the fast scroller to the bottom scrolls to the last app and shows its initial
        val scroller = picker.findViewById<FastScroller>(R.id.fastscroller)
        // The rightmost pixel falls in the handle's column, and FastScroller ignores a down touch
        // left of the handle.
        val x = scroller.width - 1f
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 0f, 0))
        // Moving to the full height gives proportion 1, and FastScroller caps proportion × count
        // at count − 1: with five apps, 1 × 5 = 5 becomes position 4.
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, scroller.height.toFloat(), 0))
        frame()
        // 微信, no longer proxied, sorts after the Latin labels and so is last; the bubble shows the
        // section title for that position.
        assertEquals(listOf("微"), texts(scroller))
        assertEquals(list.adapter!!.itemCount - 1, (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
    }
}
