/*
 * Wraps an action with FAILED or a given state; newCount stays zero.
 */
package com.brivoto.vpn.ui.common.pagination

fun PaginationAction.failed() = PaginationWrapper(this, PaginationState.FAILED)

fun PaginationAction.succeed(state: PaginationState) = PaginationWrapper(this, state)
