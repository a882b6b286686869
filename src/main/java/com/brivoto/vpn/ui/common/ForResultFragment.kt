/*
 * Starts an activity for a result on behalf of whoever added it, hands the result code and data to
 * the stored callback, then removes itself. One of the two init methods must be called before it
 * is added: one takes a ready intent, the other an activity class and extras.
 */
package com.brivoto.vpn.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brivoto.vpn.ui.BaseFragment
import org.jetbrains.anko.internals.AnkoInternals

/**
 * for passing data to another activity and then return in Activity
 */
class ForResultFragment : BaseFragment() {
    companion object {
        const val REQUEST_CODE = 1
    }

    var target: Class<out Activity>? = null
    var params: Array<out Pair<String, Any>>? = null
    var callback: ((resultCode: Int, data: Intent?) -> Unit)? = null
    var intent: Intent? = null
    private var launched = false

    private fun finish() = fragmentManager?.beginTransaction()?.remove(this)?.commit()

    inline fun <reified T : Activity> init(
        params: Array<out Pair<String, Any>>,
        noinline callback: (resultCode: Int, data: Intent?) -> Unit
    ) {
        this.target = T::class.java
        this.params = params
        this.callback = callback
    }

    fun init(intent: Intent?, callback: (resultCode: Int, data: Intent?) -> Unit) {
        this.intent = intent
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the callback and the launched flag across configuration
        // changes, since they are plain fields and not saved state.
        retainInstance = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The retained instance comes back here after a configuration change while the launched
        // activity is still open; it is launched only once.
        if (launched) return
        launched = true
        // A given intent wins; otherwise both target and params are needed, and if either is
        // missing the fragment removes itself without calling back.
        val intent = this.intent ?: if (this.params == null || this.target == null) {
            finish()
            return
        } else {
            AnkoInternals.createIntent(requireActivity(), target!!, params!!)
        }

        startActivityForResult(intent, REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes get no callback but still lead to removal below.
        if (requestCode == REQUEST_CODE) {
            callback?.invoke(resultCode, data)
        }
        finish()
    }
}
