package com.brivoto.vpn.ui.common

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.brivoto.vpn.ui.BaseFragment

/**
 * for request permissions in Activity
 */
class CheckPermissionsFragment : BaseFragment() {
    companion object {
        const val REQUEST_CODE = 1
    }

    lateinit var permissions: Array<out String>
    lateinit var callback: (granted: Boolean) -> Unit
    private var requested = false

    /**
     * True only when every permission is granted; an empty list yields true.
     */
    private fun checkPermissions(vararg permissions: String): Boolean {
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    it
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }

        return true
    }

    private fun finish() = fragmentManager?.beginTransaction()?.remove(this)?.commit()

    /**
     * Must run before the fragment is added, because onActivityCreated reads both lateinit fields.
     */
    fun init(permissions: Array<out String>, callback: (granted: Boolean) -> Unit) {
        this.permissions = permissions
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps permissions and callback across configuration changes while
        // the dialog is shown.
        retainInstance = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The retained instance comes back here after a configuration change; its request is
        // still pending then and is not made again.
        if (requested) return
        requested = true

        // Already granted means callback(true) fires at once, with no dialog.
        if (checkPermissions(*permissions)) {
            callback(true)
            finish()
        } else {
            requestPermissions(permissions, REQUEST_CODE)
        }
    }

    @Suppress("NestedBlockDepth")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result is recomputed from the current grant state of the requested permissions, not
        // from the arrays passed here, which are empty when the request was interrupted.
        callback(checkPermissions(*this.permissions))
        finish()
    }
}
