/*
 * Connect request whose channel and group stay null unless given.
 */
package com.brivoto.vpn.repo.model

data class ConnectRequest(val channel: Int? = null, val group: Int? = null)
