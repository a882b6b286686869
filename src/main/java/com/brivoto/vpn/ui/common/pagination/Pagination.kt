/*
 * Accumulates pages into one list: deal appends the items, copies the page index and end flag, and
 * picks a state; reset clears everything except empty.
 */
package com.brivoto.vpn.ui.common.pagination

import com.brivoto.vpn.repo.model.Page

/**
 * @description 用于封装分页数据的集合
 */
class Pagination<T>(var pageSize: Int = 20) {

    // 数据集
    val data = mutableListOf<T>()

    // 数据结束
    var end = false

    // 数据为空
    var empty = false

    // 数据索引
    var index = 0

    // 下一页索引
    val shouldNext get() = index + 1

    /**
     * 处理独立页面
     * */
    fun deal(page: Page<T>, list: List<T>? = null): PaginationState {
        data.addAll(list ?: page.list)

        this.index = page.index
        this.end = !page.hasNext
        // EMPTY only if nothing was ever loaded, so an empty later page yields COMPLETED or
        // SUCCEED.
        this.empty = page.isEmpty() && data.isEmpty()

        return if (this.empty) PaginationState.EMPTY else if (this.end) PaginationState.COMPLETED else PaginationState.SUCCEED
    }

    fun reset() {
        data.clear()
        index = 0
        end = false
    }
}
