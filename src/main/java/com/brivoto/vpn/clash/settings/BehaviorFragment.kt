package com.brivoto.vpn.clash.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.brivoto.vpn.App
import com.brivoto.vpn.R

/**
 * The engine's log level, one of R.array.log_level_array.
 */
class BehaviorFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_behavior, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = App.app.appPreferences
        val spinner = view.findViewById<Spinner>(R.id.settings_log_level)
        val levelAdapter = ArrayAdapter.createFromResource(
            requireContext(), R.array.log_level_array,
            android.R.layout.simple_spinner_dropdown_item
        )
        spinner.adapter = levelAdapter
        spinner.setSelection(levelAdapter.getPosition(preferences.logLevel))

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // The initial selection calls back too; only a different level is saved.
                val level = levelAdapter.getItem(pos).toString()
                if (level != preferences.logLevel) {
                    preferences.logLevel = level
                    Toast.makeText(requireContext(), R.string.config_effect_tip, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }
}
