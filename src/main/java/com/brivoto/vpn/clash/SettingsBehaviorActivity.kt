/*
 * Hosts BehaviorFragment inside the shared single-fragment layout and uses that layout's toolbar
 * as the action bar.
 */
package com.brivoto.vpn.clash

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.settings.BehaviorFragment

class SettingsBehaviorActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment, BehaviorFragment())
            .commit()
    }
}
