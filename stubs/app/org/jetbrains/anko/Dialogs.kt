// Stand-in for Anko (org.jetbrains.anko), which no registry here serves: the alert { } builder
// over android.app.AlertDialog.Builder, with only the members this app calls.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder(ctx: Context, message: CharSequence, title: CharSequence?) {
    private val builder = AlertDialog.Builder(ctx).setMessage(message).apply {
        if (title != null) setTitle(title)
    }

    fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: AlertBuilder.() -> Unit): AlertBuilder =
    AlertBuilder(this, message, title).apply(init)
