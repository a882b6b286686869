package com.brivoto.vpn.ui.common.pagination

/**
 * @description
 * 1) Init 初始化第一页数据
 * 2) Refresh 刷新第一页数据
 * 3）Load 加载下一页数据
 */

enum class PaginationAction {
    /**
     * INIT and REFRESH aim at the first page, and LOAD at the next one.
     */
    INIT, REFRESH, LOAD
}
