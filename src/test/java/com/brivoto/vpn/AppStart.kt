package com.brivoto.vpn

import android.content.Intent
import com.brivoto.vpn.ui.splash.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The README's start command: launches the launcher activity as Android would, follows it to the
 * screen it reaches and prints that screen's texts. Not part of the test run.
 */
class AppStart : AppTest() {

    @Test
    fun start() {
        println("API stand-in: ${api.url()}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Screen: SplashActivity ${texts(splash.window.decorView)}")
        var next: Intent? = null
        waitFor { next = nextStarted(); next != null }
        val screen = launch<android.app.Activity>(next!!)
        settle(2_000)
        println("Screen: ${screen.javaClass.simpleName} ${texts(screen.window.decorView)}")
    }
}
