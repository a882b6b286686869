package com.brivoto.vpn.ui.common.pagination

/**
 * @description 分页状态封装类
 * @param state 分页状态
 * @param action 产生分页的操作类型
 * @property newCount 新增数据的数量
 */
class PaginationWrapper(val action: PaginationAction, val state: PaginationState) {

    var newCount = 0

    /**
     * Returns this so the count can be chained onto a new wrapper.
     */
    fun newCount(newCount: Int): PaginationWrapper {
        this.newCount = newCount
        return this
    }
}
