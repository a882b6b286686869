/*
 * Checks and normalizes URL strings without network access.
 */
package com.brivoto.vpn.util

import java.net.URL
import java.util.regex.Pattern

object URLUtil {
    /**
     * Matches any text that starts with http or https.
     */
    val p = Pattern.compile("^(http)[s]?.*")
    /**
     * Only a scheme, then letters, digits, dots and hyphens; any port, path or query fails.
     */
    private val urlPattern = Pattern.compile("^(http)[s]?(://)[A-Za-z0-9.-]+$")

    fun checkAndReplaceUrlSuffix(content: String): String {
        var result = content
        if (result.endsWith("/"))
            // Removes only one trailing slash.
            result = result.substring(0, result.length - 1)
        return result
    }

    fun checkAndReplaceUrlSuffixOfList(list: MutableList<String>) {
        for (i in 0 until list.size) {
            list[i] = checkAndReplaceUrlSuffix(list[i])
        }
    }

    fun getUrlPath(urlStr: String): String {
        try {
            return URL(urlStr).path
        } catch (e: Exception) {
            // Malformed input gives an empty path.
            return ""
        }

    }

    fun isValidUrl(url: String): Boolean {
        return urlPattern.matcher(url).find()
    }
}
