/*
 * AES/ECB/PKCS5Padding with the UTF-8 bytes of the key, which must be 16, 24 or 32 bytes or init
 * throws. One encrypt cipher and one decrypt cipher are set up once and reused, because doFinal
 * resets them after each call.
 */
package com.brivoto.vpn.util

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.codec.binary.Base64

class Parser(key: String)  {

    private val encryptCipher:Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    private val decryptCipher:Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

    init {
        this.encryptCipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8),"AES"));
        this.decryptCipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8),"AES"));

    }

    fun decrypt(input:String):String  = run {
        // The input must be Base64 of whole 16-byte blocks with valid padding, or doFinal throws.
        return decryptCipher.doFinal(Base64.decodeBase64(input.toByteArray(Charsets.UTF_8))).toString(Charsets.UTF_8)
    }

    fun encrypt(input:String):String =  run{
        // Padding rounds up to the next 16 bytes, e.g. 5 bytes become 16, which is 24 Base64
        // chars.
        return Base64.encodeBase64(this.encryptCipher.doFinal(input.toByteArray(Charsets.UTF_8))).toString(Charsets.UTF_8)
    }

    fun encryptRaw(input:ByteArray): String = run{
        // One char per byte, so the ciphertext survives the String and can be decrypted.
        return this.encryptCipher.doFinal(input).toString(Charsets.ISO_8859_1)
    }

    fun encrypt(input: ByteArray): String = run {
        return Base64.encodeBase64(this.encryptCipher.doFinal(input)).toString(Charsets.UTF_8)
    }


    companion object{
        var KEY="YOUR_AES_KEY_16B"
    }
}
