/*
 * Holds no fields; only its class identifies the event.
 */
package com.brivoto.vpn.event

class UpdateMenuInfoEvent {

}
