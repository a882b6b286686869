/*
 * Carries no data; a receiver can tell it apart only by type.
 */
package com.brivoto.vpn.event

class AlertUpgradeDialogEvent {

}
