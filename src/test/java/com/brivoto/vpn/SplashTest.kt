package com.brivoto.vpn

import android.widget.TextView
import com.brivoto.vpn.ui.guide.GuideActivity
import com.brivoto.vpn.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SplashTest : AppTest() {

    @Test
    fun startsFromLauncherWithLogoThenGuide() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(splash.getString(R.string.app_name), splash.findViewById<TextView>(R.id.tv_logo_text).text)
        waitFor { splash.isFinishing }
        assertEquals(GuideActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
