/*
 * Hosts NetworkFragment and recreates the whole activity whenever clash starts or stops, so the
 * screen is rebuilt for the new running state.
 */
package com.brivoto.vpn.clash

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.settings.NetworkFragment

class SettingsNetworkActivity : BaseActivity() {

    override suspend fun onClashStarted() {
        recreate()
    }

    override suspend fun onClashStopped(reason: String?) {
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment, NetworkFragment())
            .commit()
        // While clash is running, an indefinite snackbar says these options are unavailable. The
        // recreate on stop builds a screen without it.
        if (clashRunning) {
            Snackbar.make(rootView, R.string.options_unavailable, Snackbar.LENGTH_INDEFINITE).show()
        }
    }
}
