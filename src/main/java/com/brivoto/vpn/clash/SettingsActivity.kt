/*
 * Runs the main settings screen, where each control writes straight into app preferences and three
 * rows open the network, behavior and interface sub-screens. Leaving the screen, by the back key
 * or the toolbar navigation, always goes through checkAndDealBackupDomain. That method saves the
 * backup domain and closes the screen only when the field is empty or holds a valid URL. The
 * per-app proxy row starts PeerAppProxyActivity through a headless fragment and refreshes its
 * on/off label when that screen returns RESULT_OK.
 */
package com.brivoto.vpn.clash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import com.brivoto.vpn.App
import com.brivoto.vpn.BuildEnv
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.common.utils.getIntent
import com.brivoto.vpn.manager.ComponentManager
import com.brivoto.vpn.preferences.AppPreferences
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.common.ForResultFragment
import com.brivoto.vpn.ui.common.hideSoftInput
import com.brivoto.vpn.ui.peer_app_proxy.PeerAppProxyActivity
import com.brivoto.vpn.util.URLUtil
import com.brivoto.vpn.util.removelAllBlank
import com.brivoto.vpn.util.setSelectionToEnd
import com.brivoto.vpn.util.throttleClicks
import kotlin.LazyThreadSafetyMode
import kotlinx.android.synthetic.main.activity_settings.*
import org.jetbrains.anko.setTextResource

class SettingsActivity : BaseActivity() {

    /**
     * LazyThreadSafetyMode.NONE means the initializer is not synchronized, so this may only be
     * read from one thread, as the UI callbacks here are.
     */
    private val mPreferences: AppPreferences by lazy(LazyThreadSafetyMode.NONE) {
        ComponentManager.instance.appPreferences(this)
    }

    /**
     * The cleaned text is written back into the field first, so the user sees exactly the value
     * that was checked and stored.
     */
    private fun checkAndDealBackupDomain() {
        var backupDomain = backupDomainEt.text.toString().removelAllBlank()
        backupDomainEt.setText(backupDomain)
        // An empty field is accepted and stored as empty. A non-empty invalid value shows a toast
        // and keeps the user on the screen with the cursor at the end.
        if (!URLUtil.isValidUrl(backupDomain) && backupDomain.isNotEmpty()) {
            Toast.makeText(this, R.string.invalid_server_address, Toast.LENGTH_LONG).show()
            backupDomainEt.setSelectionToEnd()
        } else {
            mPreferences.backupDomain = backupDomain
            // Calls super directly, because this class's own onBackPressed would route straight
            // back into this method.
            super.onBackPressed()
        }
    }

    /**
     * Cleared by the first spinner callback, which is triggered by the selection made in
     * initLogLevelLayout rather than by the user.
     */
    var isFirstIntoPage = true

    /**
     * The back key is intercepted so the backup domain is validated and saved before the screen
     * can close.
     */
    override fun onBackPressed() {
        checkAndDealBackupDomain()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        initView()

    }

    private fun initLogLevelLayout() {
        val levelAdapter = ArrayAdapter.createFromResource(
                this, R.array.log_level_array,
                android.R.layout.simple_spinner_dropdown_item
        )
        spinner.adapter = levelAdapter
        // The stored level is selected before the listener is attached, and that initial selection
        // is the callback that isFirstIntoPage skips.
        spinner.setSelection(levelAdapter.getPosition(App.app.appPreferences.logLevel))

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // The first callback comes from the initial selection, not from the user
                if (isFirstIntoPage) {
                    isFirstIntoPage = false
                    return
                }
                // Stores the item's text, which is the same string that getPosition looks up the
                // next time the screen opens.
                App.app.appPreferences.logLevel = levelAdapter.getItem(pos).toString()
                Toast.makeText(this@SettingsActivity, R.string.config_effect_tip, Toast.LENGTH_SHORT).show()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        }
    }


    private fun initView() {

        // Toolbar navigation is routed through the same check as the back key, so both ways out
        // validate the backup domain.
        setToolbar(
                toolbar, frameTitle,
                appbarLayout = appbar_layout,
                onNavigationCallback = {
                    checkAndDealBackupDomain()
                }
        )

        // This is set before the listener is attached below, so loading the stored value does not
        // go through that listener.
        switchGlobalRouting.setCheckedImmediatelyNoEvent(App.app.appPreferences.globalRouting)
        switchGlobalRouting.setOnCheckedChangeListener { _, isChecked ->
            App.app.appPreferences.globalRouting = isChecked
            Toast.makeText(this, R.string.config_effect_tip, Toast.LENGTH_SHORT).show()
        }

        //同IP应用代理

        peerAppProxyCl.throttleClicks {
            startAppManagerForResult()
        }
        // Shows the current state when the screen opens; startAppManagerForResult refreshes it
        // again after a RESULT_OK return.
        updateAppProxyDisplay()

        settingsNetworkTv.throttleClicks { startActivity(SettingsNetworkActivity::class.getIntent()) }
        settingsBehaviorTv.throttleClicks { startActivity(SettingsBehaviorActivity::class.getIntent()) }
        settingsInterfaceTv.throttleClicks { startActivity(SettingsInterfaceActivity::class.getIntent()) }

        // The log-level row is only shown and wired up when BuildEnv.isShowLog is set; otherwise
        // the spinner gets no adapter or listener.
        if (BuildEnv.isShowLog) {

            logLevelCl.visibility = View.VISIBLE
            initLogLevelLayout()
        } else {
            logLevelCl.visibility = View.GONE

        }
        var backupDomain = mPreferences.backupDomain
        backupDomainEt.setText(backupDomain)
        // Places the cursor after the loaded domain.
        backupDomainEt.setSelection(backupDomain?.length!!)
        backupDomainEt.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Returning true consumes every editor action. DONE only hides the keyboard; the
                // value is saved when the screen is left.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftInput(v)
                }
                return true
            }

        })


    }

    private fun startAppManagerForResult() {
        val intent = Intent(this, PeerAppProxyActivity::class.java)
        // The fragment is given the intent and a callback. Only RESULT_OK refreshes the label, and
        // any other code leaves it unchanged.
        val fragment = ForResultFragment()
        fragment.intent = intent
        fragment.callback = { resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                updateAppProxyDisplay()
            }
        }
        // The fragment is added without a container view. commitAllowingStateLoss lets the add go
        // through even after the activity's state has been saved.
        supportFragmentManager.beginTransaction().add(fragment, "forResult").commitAllowingStateLoss()
    }

    private fun updateAppProxyDisplay() {
        peerAppProxyStatusTv.setTextResource(
                if (mPreferences.isProxyApps) R.string.on else R.string.off
        )
    }
}
