// Stand-in for DslAdapter (com.angcyo.dsladapter), which no registry here serves: one list
// row, optionally the head of a collapsible group, with only the members this app calls.
package com.angcyo.dsladapter

open class DslAdapterItem {

    /** Layout inflated for this row; also used as its view type. */
    var itemLayoutId: Int = -1

    /** A head owns the rows after it, up to the next head. */
    var itemIsGroupHead: Boolean = false

    /** Whether a head's rows are shown. Changing it updates the adapter this item is in. */
    var itemGroupExtend: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            itemAdapter?.onGroupExtendChanged(this)
        }

    /** The adapter currently holding this item, set by [DslAdapter.resetItem]. */
    internal var itemAdapter: DslAdapter? = null

    open fun onItemBind(itemHolder: DslViewHolder, itemPosition: Int, adapterItem: DslAdapterItem) {
    }
}
