package com.brivoto.vpn.clash

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.brivoto.vpn.clash.remote.Broadcasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Base of the Clash screens: a coroutine scope tied to the activity, the up arrow on the toolbar,
 * and the service's start and stop reported while the activity is started.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    private val receiver = object : Broadcasts.Receiver {
        override fun onProfileChanged() {}

        override fun onProfileLoaded() {}

        override fun onStarted() {
            launch { onClashStarted() }
        }

        override fun onStopped(cause: String?) {
            launch { onClashStopped(cause) }
        }
    }

    val clashRunning: Boolean
        get() = Broadcasts.clashRunning

    /**
     * The content root, for Snackbar.
     */
    val rootView: View
        get() = findViewById(android.R.id.content)

    open fun shouldDisplayHomeAsUpEnabled() = true

    open suspend fun onClashStarted() {}

    open suspend fun onClashStopped(reason: String?) {}

    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(shouldDisplayHomeAsUpEnabled())
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onStart() {
        super.onStart()
        Broadcasts.register(receiver)
    }

    override fun onStop() {
        Broadcasts.unregister(receiver)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
