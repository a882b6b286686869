/*
 * Builds the tag and one-letter level used in each disk log line.
 */
package com.brivoto.vpn.log

import android.util.Log

internal fun formatTag(tag: String, onceOnlyTag: String?): String {
	var realTag = tag
	// "Brivoto" with "net" becomes "Brivoto-net"; a null or empty value keeps the tag unchanged.
	if (!onceOnlyTag.isNullOrEmpty()) {
		realTag = "$tag-$onceOnlyTag"
	}
	return realTag
}

internal fun formatLevel(value: Int): String {
	return when (value) {
		Log.VERBOSE -> "V"
		Log.DEBUG -> "D"
		Log.INFO -> "I"
		Log.WARN -> "W"
		Log.ERROR -> "E"
		Log.ASSERT -> "A"
		else -> "UNKNOWN"
	}
}
