package com.brivoto.vpn.fuzzysearch

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType
import java.util.Locale

object PinyinUtil {
    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    /**
     * Returns the text's full pinyin and its initials, both lowercase: "微信" gives ["weixin", "wx"]
     * and "QQ邮箱" gives ["qqyouxiang", "qqyx"]. Characters that are not Chinese are kept as they are;
     * a character with several readings uses the first.
     */
    fun getPinYinList(text: String): MutableList<String> {
        val full = StringBuilder()
        val initials = StringBuilder()
        for (c in text) {
            val reading = toPinyin(c)
            if (reading.isNullOrEmpty()) {
                full.append(c)
                initials.append(c)
            } else {
                full.append(reading)
                initials.append(reading[0])
            }
        }
        return mutableListOf(
            full.toString().toLowerCase(Locale.ROOT),
            initials.toString().toLowerCase(Locale.ROOT)
        )
    }

    /**
     * The first reading of a Chinese character, or null for any other character.
     */
    private fun toPinyin(c: Char): String? {
        return try {
            PinyinHelper.toHanyuPinyinStringArray(c, format)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
    }
}
