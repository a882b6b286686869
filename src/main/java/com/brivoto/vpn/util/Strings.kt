/*
 * String helpers that strip all whitespace or replace null with a default.
 */
package com.brivoto.vpn.util

import kotlin.text.Regex

fun String.removelAllBlank() = run{
    Regex("\\s*").replace(this, "")
}

fun String?.orNull(s:String) : String{
    return this ?: s;
}
