/*
 * Event wrapping one AdState, which stays mutable after construction.
 */
package com.brivoto.vpn.event

class AdStateEvent(var adState: AdState)
