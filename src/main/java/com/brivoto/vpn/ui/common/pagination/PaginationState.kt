package com.brivoto.vpn.ui.common.pagination

/**
 * @description
 * 1）Succeed 成功完成
 * 2）Completed 加载完成
 * 3）Empty 为空数据
 * 4）Failed 加载失败
 */
enum class PaginationState {
    /**
     * Pagination.deal never returns FAILED, which comes only from failed().
     */
    SUCCEED, COMPLETED, EMPTY, FAILED
}
