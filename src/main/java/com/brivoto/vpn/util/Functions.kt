/*
 * Helpers for Android screens, plus a few app-wide lookups. The view helpers subscribe to
 * RxBinding streams and never keep or dispose the subscriptions, so each call adds a listener for
 * the view's lifetime. The other helpers reset font scaling, find the current process name, check
 * for a stored token, map the device locale to a supported language tag, and escape non-ASCII
 * text.
 */
package com.brivoto.vpn.util

import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.os.Process
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.beforeTextChangeEvents
import com.jakewharton.rxbinding3.widget.editorActions
import com.brivoto.vpn.App
import java.util.Locale
import java.util.concurrent.TimeUnit

fun EditText.bindHintView(view: View) {
    beforeTextChangeEvents().subscribe {
        // The event fires before the edit, so this works out the length after it: current length
        // minus replaced chars plus inserted ones, e.g. "ab" with 1 char deleted gives 2 - 1 + 0 =
        // 1.
        val length = it.text.length - it.count + it.after
        view.visibility = if (length > 0) View.INVISIBLE else View.VISIBLE
    }
}

fun View.throttleClicks(time: Long = 1000, block: () -> Unit) {
    // throttleFirst lets the first click through and drops any more within the window, so with the
    // default 1000 ms a double tap runs block once.
    clicks().throttleFirst(time, TimeUnit.MILLISECONDS).subscribe {
        block()
    }
}

fun EditText.editorAction(action: Int, intercept: Boolean, block: () -> Unit) {
    editorActions {
        // Only a matching action runs block, and returning intercept as true consumes it. Any
        // other action returns false so the default handling still runs.
        return@editorActions if (it == action) run {
            block()
            intercept
        } else {
            false
        }
    }.subscribe()
}

fun EditText.setEditorPasswordVisibility(
    clickView: View,
    viewVisibility: View,
    viewInvisibility: View
) {
    clickView.throttleClicks(500) {
        // The state comes from which icon is showing: if viewInvisibility is visible, the text is
        // shown and gets masked again, otherwise it is revealed.
        if (viewInvisibility.visibility == View.VISIBLE) {
            viewVisibility.visibility = View.VISIBLE
            viewInvisibility.visibility = View.GONE
            this.transformationMethod = PasswordTransformationMethod.getInstance()
        } else {
            viewVisibility.visibility = View.GONE
            viewInvisibility.visibility = View.VISIBLE
            this.transformationMethod = HideReturnsTransformationMethod.getInstance()
        }
    }
}

fun Context.generateAvoidFontScaleResources(oldResources: Resources): Resources {
    val newCfg = oldResources.configuration
    // The returned Resources uses font scale 1.0, and when the scale is already 1.0 the same
    // object comes back unchanged.
    return if (newCfg.fontScale != 1.0f) {
        val dm = oldResources.displayMetrics
        // Making scaledDensity equal to density makes sp sizes render like dp sizes.
        dm.scaledDensity = dm.density
        newCfg.fontScale = 1.0f
        //将字体设置为正常缩放比例
        this.createConfigurationContext(newCfg).resources
    } else {
        oldResources
    }
}

fun getProcessName(context: Context): String? {

    val pid = Process.myPid()
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // If the process list is null, or no entry has this pid and a non-null name, the result is
    // null. Entries with a null name are skipped.
    manager.runningAppProcesses?.forEach {
        if (it.pid == pid) {
            return it.processName ?: return@forEach
        }
    }
    return null
}

fun isLogin(app: App): Boolean {
    return !app.appPreferences.token.isNullOrEmpty()
}

val ZH_HANT = arrayOf("tw", "hk", "mo", "hant", "cht")
val ZH_HANS = arrayOf("cn", "hans", "chs", "sg")
/**
 * The lowercased tag is matched by prefix, Traditional before Simplified, so "zh-hant-cn" gives
 * zh-TW and "zh-sg" gives zh-CN. A bare "zh", or a "zh-" tag with no listed marker, falls through
 * to en-US, and so does any unlisted language.
 */
fun languageTAG() = run {
    var lan = "in-ID"
    val defaultTag = Locale.getDefault().toLanguageTag().toLowerCase(Locale.ENGLISH)
    // Matching is by substring anywhere in the tag, not by subtag.
    if (defaultTag.startsWith("zh-") && ZH_HANT.any { defaultTag.contains(it) }) {
        lan = "zh-TW"
    } else if (defaultTag.startsWith("zh-") && ZH_HANS.any { defaultTag.contains(it) }) {
        lan = "zh-CN"
    } else if (defaultTag.startsWith("fr-")) {
        lan = "fr-FR"
    } else if (defaultTag.startsWith("ru-")) {
        lan = "ru-RU"
    } else if (defaultTag.startsWith("ja-")) {
        lan = "ja-JP"
    } else if (defaultTag.startsWith("ko-")) {
        lan = "ko-KR"
    } else if (defaultTag.startsWith("id-") || defaultTag.startsWith("in-")) {
        lan = "in-ID"
    } else if (defaultTag.startsWith("ar-")) {
        lan = "ar-AR"
    } else if (defaultTag.startsWith("es-")) {
        lan = "es-ES"
    } else if (defaultTag.startsWith("tr-")) {
        lan = "tr-TR"
    } else {
        lan = "en-US"
    }
    lan
}

fun String.toUnicode(): String {
    // 判断是否为空或null
    if (this.isNullOrEmpty()) {
        return this
    }
    var isAllPrint = true
    // Text with every char code from 31 to 127 comes back as it is.
    loop@ for (c in this) {
        if (c.toInt() < 31 || c.toInt() > 127) {
            isAllPrint = false
            break@loop
        }
    }
    if (isAllPrint) {
        return this
    }
    val buffer: StringBuffer = StringBuffer()
    for (c in this) {
        //每个字符前都加上 \u 来分割
        buffer.append("\\u")
        //将字符转换成16进制整数
        //不足位，需要在前面加零，因为unicode码是4位16进制，所以需要满足4位
        var st: String = Integer.toHexString(c.toInt().ushr(8))
        // toHexString gives one or two digits for a byte, so a single digit is padded to keep four
        // hex digits per char.
        if (st.length == 1) {
            buffer.append('0')
        }
        buffer.append(st)
        //不足位，需要在前面加零，因为unicode码是4位16进制，所以需要满足4位
        st = Integer.toHexString(c.toInt() and 0xFF)
        if (st.length == 1) {
            buffer.append('0')
        }
        buffer.append(st)
    }
    return buffer.toString()
}
