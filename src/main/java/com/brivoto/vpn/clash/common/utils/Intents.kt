package com.brivoto.vpn.clash.common.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import com.brivoto.vpn.App
import kotlin.reflect.KClass

/**
 * An explicit intent for this activity of the app, for callers without a context at hand.
 */
fun KClass<out Activity>.getIntent(): Intent {
    return Intent().setComponent(ComponentName(App.app.packageName, java.name))
}
