/*
 * The two ad states carried by AdStateEvent: opened and closed.
 */
package com.brivoto.vpn.event

enum class AdState {
    OPENED,
    CLOSE
}
