/*
 * Empty Consumer that drops each item InviteActivity's zipped stream emits.
 */
package com.brivoto.vpn.ui.invite

import io.reactivex.functions.Consumer

object UpdateUserInfoConsumer : Consumer<Any> {
    override fun accept(t: Any?) {
    }

}
