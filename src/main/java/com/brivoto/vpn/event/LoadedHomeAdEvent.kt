/*
 * Data-free event class whose type alone is its whole meaning.
 */
package com.brivoto.vpn.event

class LoadedHomeAdEvent {
}
