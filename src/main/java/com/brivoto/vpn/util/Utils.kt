/*
 * Top-level helpers for an Android app: converting dp to pixels, reading screen size, hashing
 * device properties into an ID, opening purchase pages, stripping URI query parameters, detecting
 * the soft keyboard and moving the text cursor. The functions share no state and can be called in
 * any order. gotoWebBuy is the only dispatcher, and it hands the URL to either openBuyWebView or
 * openWebBrowser.
 */
package com.brivoto.vpn.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.URLUtil
import android.widget.EditText
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import androidx.core.net.toUri
import com.google.firebase.analytics.FirebaseAnalytics
import com.brivoto.vpn.R
import com.brivoto.vpn.ui.web.WebActivity
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.windowManager

/**
 * Truncates rather than rounds. At density 1.5, 10.5 dp gives 15.75 and returns 15.
 */
fun dp2px(context: Context, value: Float): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        context.resources.displayMetrics).toInt()
}

fun Context.getBitmapFromVectorDrawable(drawableId: Int): Bitmap {
    // The 1x1 bitmap is created on every call, even when the drawable loads, and is returned only
    // if the drawable lookup yields null.
    val defaultBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    return AppCompatResources.getDrawable(this, drawableId)?.toBitmap() ?: defaultBitmap
}

val Context.screenHeightPixels: Int
    get() {
        val metrics = DisplayMetrics()
        // Both screen getters read the default display's metrics into a fresh object on every
        // access.
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }

val Context.screenWidthPixel: Int
    get() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

// Device id: lowercase MD5 hex of serial, build property lengths and the Android ID
@SuppressLint("HardwareIds")
fun Context.getUUid(): String {
    // Serial, Android ID and the build digest are joined into one string, hashed by the local md5,
    // and returned as-is.
    val tmDevice: String
    val tmSerial: String
    val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    var serial: String = "serial"
    try {
        val buildClass = Build::class.java
        // If reflection fails, serial keeps the literal default, so the ID still hashes.
        serial = buildClass.getField("SERIAL").get(null).toString()
    } catch (e: Exception) {

    }
    // Each term adds one digit (a length mod 10) after a fixed two-digit prefix. A 7-character
    // MODEL contributes "7", and a 12-character one contributes "2".
    val m_szDevIDShort = "67" + Build.HOST.length % 10 + Build.ID.length % 10 +
            Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 +
            Build.PRODUCT.length % 10 + Build.TAGS.length % 10 + Build.TYPE.length % 10 +
            Build.BOARD.length % 10 + Build.BRAND.length % 10 +
            Build.CPU_ABI.length % 10 + Build.DEVICE.length % 10 +
            Build.DISPLAY.length % 10 + Build.USER.length % 10
    tmDevice = "" + serial
    tmSerial = "" + serial

    val m_szAndroidID = androidId
    val m_szWLANMAC = serial

    // Serial appears three times because tmDevice, tmSerial and m_szWLANMAC all hold it.
    val m_szLongID = tmDevice + tmSerial + m_szDevIDShort +
            m_szAndroidID + m_szWLANMAC


    fun md5(string: String): String? {
        var digest: MessageDigest? = null
        try {
            digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        digest!!.update(string.toByteArray(), 0, string.length)
        val bytes = digest.digest()
        val buf = StringBuilder()
        for (b in bytes) {
            var i: Int = b.toInt()
            // Maps signed bytes to 0..255, so byte -1 becomes 255 and prints as "ff".
            if (i < 0) i += 256
            // Pads values below 16 to two digits, so 5 becomes "05" and the hex string always has
            // 32 characters.
            if (i <= 0x0f) {
                buf.append("0")
            }
            buf.append(Integer.toHexString(i))
        }
        return buf.toString()
    }


    val md5 = md5(m_szLongID)?.toLowerCase()
    val uuidString = StringBuilder()
    uuidString.append(md5)
    return uuidString.toString()
}

fun Activity.gotoWebBuy(url: String) {
    // A missing showType opens the in-app web view. Any value other than "webview" opens the
    // external browser.
    val showType = Uri.parse(url).getQueryParameter("showType") ?: "webview"
    if (showType == "webview") {
        openBuyWebView(url)
    } else {
        openWebBrowser(url)
    }
}

fun FirebaseAnalytics.logEvent(key: String) {
    logEvent(key, null)
}

fun Activity.openBuyWebView(url: String) {
    // Opens WebActivity with the buy string as its title and the URL as its content.
    startActivity<WebActivity>(
        WebActivity.TITLE to getString(R.string.buy),
        WebActivity.CONTENT_URL to url

    )
}

fun Context.openWebBrowser(url: String) {
    // Invalid URLs are dropped silently and no browser is launched.
    if (!URLUtil.isValidUrl(url)) return
    val intent = Intent()
    intent.action = Intent.ACTION_VIEW
    intent.data = Uri.parse(url)
    startActivity(intent)
}

fun Uri.removeQueryParam(key: String): Uri {
    val builder = this.buildUpon()
    builder.clearQuery()
    // The query is rebuilt from the remaining names. getQueryParameter returns only the first
    // value, so a name that appears more than once keeps a single value.
    queryParameterNames
        .filter { it != key }
        .forEach { builder.appendQueryParameter(it, getQueryParameter(it)) }
    // The fragment is parsed as its own URI, and the same key is removed from it recursively.
    val removedFromFragment = fragment?.toUri()?.removeQueryParam(key)
    if (removedFromFragment != null) {
        builder.encodedFragment(removedFromFragment.toString())
    }
    return builder.build()
}

fun setOnKeyboardOpenOrClose(root: View, callback: (isOpen: Boolean) -> Unit) {
    root.viewTreeObserver.addOnGlobalLayoutListener(object :
        ViewTreeObserver.OnGlobalLayoutListener {
        // isFirst records that the close callback has already fired for the current open period.
        var isOpen = false
        var isFirst = false
        override fun onGlobalLayout() {
            val rect = Rect()
            root.getWindowVisibleDisplayFrame(rect)
            // offset is the height hidden below the visible frame. With a root 2000 px tall the
            // threshold is about 516 px, so an offset of 800 reports open.
            val offset = root.rootView.height - rect.bottom
            val difference =
                root.rootView.height * 0.387 * 0.667 // keyboard counts as open above about a quarter of the root height

            if (offset > difference) {
                // Open fires on every layout pass while the keyboard is shown, not just once.
                callback.invoke(true)
                isOpen = true
                isFirst = false
            } else if (isOpen && isFirst.not()) {
                isFirst = true
                callback.invoke(false)
            }
        }
    })
}

fun EditText.setSelectionToEnd() {
    // Places the cursor after the last character, then focuses the field.
    setSelection(text.length)
    requestFocus()
}
