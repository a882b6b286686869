package com.brivoto.vpn.fuzzysearch

/**
 * Accepts an item whose label contains the query, ignoring case, or whose pinyin keys (the full
 * pinyin or the initials, see PinyinUtil) contain it: "微信" matches "微", "weixin", "wei" and "wx".
 */
class DefaultFuzzySearchRule {
    fun accept(constraint: CharSequence, sourceKey: String, fuzzyKey: MutableList<String>): Boolean {
        val query = constraint.toString().trim()
        if (sourceKey.contains(query, ignoreCase = true)) {
            return true
        }
        return fuzzyKey.any { it.contains(query, ignoreCase = true) }
    }
}
