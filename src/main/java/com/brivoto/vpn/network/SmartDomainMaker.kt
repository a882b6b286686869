package com.brivoto.vpn.network

import com.orhanobut.logger.Logger
import java.security.MessageDigest
import java.util.Calendar

class SmartDomainMaker {
    var step = 0

    private fun buildSource(calendar: Calendar, prefix: String): String {
        // Calendar.MONTH is zero-based, hence +1. Fields are zero-padded so the string always has
        // the same width.
        return String.format(prefix + "%04d-%02d-%02d", calendar.get((Calendar.YEAR)), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE))
    }

    private fun encoding(algorithm: String, src: String): String {
        val digest: MessageDigest = MessageDigest.getInstance(algorithm)
        digest.update(src.toByteArray())
        val temp = digest.digest()
        val sb = StringBuilder()
        for (b in temp) {
            // Masking gives 0..255 so negative bytes don't turn into long "ffffff.." strings.
            // Padding keeps two characters per byte, so an MD5 result is 32 characters.
            val unsignedByte = b.toInt() and 0xFF
            var hex = Integer.toHexString(unsignedByte)
            if (hex.length == 1) sb.append("0")
            sb.append(hex)
        }
        return sb.toString()
    }

    private fun getCalendar(): Calendar {
        val calendar = Calendar.getInstance()
        // Subtracting the zone and DST offsets moves local time to UTC, so devices in every zone
        // get the same date. At UTC+8, 03:00 local becomes 19:00 the day before.
        calendar.add(Calendar.MILLISECOND, -calendar.get(Calendar.ZONE_OFFSET) - calendar.get(Calendar.DST_OFFSET))
        return calendar
    }

    private fun makeDay(): String {
        val cal = getCalendar()
        cal.add(Calendar.DATE, 1)
        return buildSource(cal, "D")
    }

    private fun makeMonth(): String {
        val cal = getCalendar()
        // Moving to day 1 before adding a month always lands on the first of next month, with no
        // end-of-month clamping.
        cal.set(Calendar.DATE, 1)
        cal.add(Calendar.MONTH, 1)
        return buildSource(cal, "M")
    }

    private fun makeWeek(): String {
        val cal = getCalendar()
        cal.add(Calendar.WEEK_OF_YEAR, 1)
        // Which Monday is picked depends on the locale's first day of the week.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        return buildSource(cal, "W")
    }

    fun canMake(): Boolean {
        // 遍历3类域名
        return step < 3 // [D, W, M]
    }

    /**
     * step is increased first: calls 1, 2 and 3 give month, week and day. Every later call returns
     * "".
     */
    fun make(): String {
        step++
        val src = when (step) {
            1 -> makeMonth()
            2 -> makeWeek()
            3 -> makeDay()
            else -> return ""
        }


        return try {
            val encodingMD5 = encoding("MD5", encoding("SHA-256", src))
            Logger.t(DomainProvider.TAG).d("make domain[$src]")
            "https://api.$encodingMD5.example"
        } catch (e: Exception) {
            Logger.t(DomainProvider.TAG).d("failed to make domain[$src]")
            ""
        }
    }


    fun makeSimple(): String {
        // Uses local time without the UTC shift, so the result changes once a month.
        val src = with(Calendar.getInstance()) {
            String.format("exampleclientapi%04d%02d", get(Calendar.YEAR), get(Calendar.MONTH) + 1)
        }

        return try {
            val hash = encoding("MD5", encoding("MD5", src))
            Logger.t(DomainProvider.TAG).d("make domain[$src]")
            "https://client-http-api.$hash.example"
        } catch (e: Exception) {
            Logger.t(DomainProvider.TAG).d("failed to make domain[$src]")
            ""
        }
    }
}
