// Stand-in for DslAdapter (com.angcyo.dsladapter), which no registry here serves: a
// RecyclerView adapter over DslAdapterItems with collapsible groups, with only the members this
// app calls.
package com.angcyo.dsladapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class DslAdapter : RecyclerView.Adapter<DslViewHolder>() {

    private val allItems = mutableListOf<DslAdapterItem>()

    /** The rows on screen: all heads, rows before any head, and rows of extended heads. */
    private var visibleItems: List<DslAdapterItem> = emptyList()

    fun resetItem(list: List<DslAdapterItem>) {
        allItems.forEach { it.itemAdapter = null }
        allItems.clear()
        allItems.addAll(list)
        allItems.forEach { it.itemAdapter = this }
        visibleItems = computeVisibleItems()
        notifyDataSetChanged()
    }

    private fun computeVisibleItems(): List<DslAdapterItem> {
        val visible = ArrayList<DslAdapterItem>(allItems.size)
        var head: DslAdapterItem? = null
        for (item in allItems) {
            if (item.itemIsGroupHead) {
                head = item
                visible.add(item)
            } else if (head == null || head.itemGroupExtend) {
                visible.add(item)
            }
        }
        return visible
    }

    /** Called when [head]'s itemGroupExtend changes: shows or hides the rows of its group. */
    internal fun onGroupExtendChanged(head: DslAdapterItem) {
        val oldSize = visibleItems.size
        visibleItems = computeVisibleItems()
        val headPosition = visibleItems.indexOf(head)
        val change = visibleItems.size - oldSize
        when {
            headPosition < 0 -> notifyDataSetChanged()
            change > 0 -> notifyItemRangeInserted(headPosition + 1, change)
            change < 0 -> notifyItemRangeRemoved(headPosition + 1, -change)
        }
    }

    override fun getItemCount(): Int = visibleItems.size

    override fun getItemViewType(position: Int): Int = visibleItems[position].itemLayoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DslViewHolder =
        DslViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: DslViewHolder, position: Int) {
        val item = visibleItems[position]
        item.onItemBind(holder, position, item)
    }
}
