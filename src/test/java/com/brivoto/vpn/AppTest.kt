package com.brivoto.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivoto.vpn.apistub.ApiStandIn
import com.orhanobut.logger.Logger
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the app runs under Robolectric through App, pointed at the API
 * stand-in by its backup-domain setting, as a user would set it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val api: ApiStandIn by lazy { ApiStandIn.start() }
    }

    @Before
    fun pointAtApi() {
        App.app.appPreferences.backupDomain = api.url()
    }

    @After
    fun stopApp() {
        stopKoin()
        Logger.clearLogAdapters()
    }

    /** Runs the main looper until the condition holds; background work runs meanwhile. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Lets the app's main looper and background work run for a while. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The activity the app asked to start last, or null. */
    fun nextStarted(): Intent? = shadowOf(App.app).nextStartedActivity

    /** Starts the activity an intent names, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** Every visible text on screen, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
