/*
 * Wraps one page of items with its paging metadata, read from the JSON keys data and meta, and
 * hasNext and index read straight through to Meta.
 */
package com.brivoto.vpn.repo.model

import com.google.gson.annotations.SerializedName

class Page<T>(
    @SerializedName("data")
    val list: List<T>,
    @SerializedName("meta")
    val meta: Meta
) {
    val hasNext get() = meta.hasNext

    val index get() = meta.index

    /**
     * Checks the overall totalSize rather than this page's list, so it is true only when totalSize
     * is 0.
     */
    fun isEmpty() = meta.totalSize == 0

    data class Meta(
        @SerializedName("pageIndex")
        val index: Int,
        @SerializedName("pageSize")
        val size: Int,
        @SerializedName("totalPages")
        val totalPages: Int,
        @SerializedName("totalSize")
        val totalSize: Int,
        @SerializedName("nextPage")
        val hasNext: Boolean,
        @SerializedName("previousPage")
        val hasPrevious: Boolean,
        @SerializedName("sort")
        val sort: String?
    )
}
