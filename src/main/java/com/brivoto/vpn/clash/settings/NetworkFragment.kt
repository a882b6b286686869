package com.brivoto.vpn.clash.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.remote.Broadcasts

/**
 * Global routing and the per-app proxy switches. They are read-only while Clash runs;
 * SettingsNetworkActivity recreates this fragment when that changes.
 */
class NetworkFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_network, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = App.app.appPreferences
        val globalRouting = view.findViewById<SwitchCompat>(R.id.settings_global_routing)
        val proxyApps = view.findViewById<SwitchCompat>(R.id.settings_proxy_apps)
        val bypass = view.findViewById<SwitchCompat>(R.id.settings_proxy_apps_bypass)

        // States are set before the listeners, so opening the page writes nothing back.
        globalRouting.isChecked = preferences.globalRouting
        proxyApps.isChecked = preferences.isProxyApps
        bypass.isChecked = preferences.isProxyAppsBypass

        val editable = !Broadcasts.clashRunning
        globalRouting.isEnabled = editable
        proxyApps.isEnabled = editable
        bypass.isEnabled = editable

        globalRouting.setOnCheckedChangeListener { _, isChecked ->
            preferences.globalRouting = isChecked
            Toast.makeText(requireContext(), R.string.config_effect_tip, Toast.LENGTH_SHORT).show()
        }
        // Linked as on the per-app proxy page: proxying off turns bypass off, bypass on turns
        // proxying on.
        proxyApps.setOnCheckedChangeListener { _, isChecked ->
            preferences.isProxyApps = isChecked
            Toast.makeText(requireContext(), R.string.config_effect_tip, Toast.LENGTH_SHORT).show()
            if (!isChecked) {
                bypass.isChecked = false
            }
        }
        bypass.setOnCheckedChangeListener { _, isChecked ->
            preferences.isProxyAppsBypass = isChecked
            Toast.makeText(requireContext(), R.string.config_effect_tip, Toast.LENGTH_SHORT).show()
            if (isChecked) {
                proxyApps.isChecked = true
            }
        }
    }
}
