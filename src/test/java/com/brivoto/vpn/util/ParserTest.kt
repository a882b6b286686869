/*
 * Checks that bytes from encryptRaw, held as an ISO-8859-1 string, turned back into bytes and
 * Base64-encoded, decrypt to the original text.
 */
package com.brivoto.vpn.util

import org.apache.commons.codec.binary.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class ParserTest {

    @Test
    fun rawCiphertextSurvivesAsAStringAndDecrypts() {
        val parser = Parser(Parser.KEY)
        val text = "proxies: [] # a config longer than one block"
        val raw = parser.encryptRaw(text.toByteArray(Charsets.UTF_8))
        assertEquals(text, parser.decrypt(Base64.encodeBase64String(raw.toByteArray(Charsets.ISO_8859_1))))
    }
}
