// Stand-in for DslAdapter (com.angcyo.dsladapter), which no registry here serves: view holder
// with view lookups and a throttled item click, with only the members this app calls.
package com.angcyo.dsladapter

import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DslViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    // Starts one period back so the first click always passes.
    private var lastClickTime = -THROTTLE_MS

    fun view(id: Int): View? = itemView.findViewById(id)

    fun tv(id: Int): TextView? = view(id) as? TextView

    fun img(id: Int): ImageView? = view(id) as? ImageView

    /** Clicks on the whole row; a click within 300 ms of the last accepted one is ignored. */
    fun throttleClickItem(action: (View) -> Unit) {
        itemView.setOnClickListener { v ->
            val now = SystemClock.elapsedRealtime()
            if (now - lastClickTime >= THROTTLE_MS) {
                lastClickTime = now
                action(v)
            }
        }
    }

    private companion object {
        const val THROTTLE_MS = 300L
    }
}
