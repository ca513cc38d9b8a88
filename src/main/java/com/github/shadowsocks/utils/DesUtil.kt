/*
 * Decodes the Base64 input with default flags, decrypts it and reads the plaintext as UTF-8.
 * Nothing is caught, so bad Base64, a short key or wrong padding reaches the caller as an
 * exception.
 */
package com.github.shadowsocks.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

/**
 * DES/CBC/PKCS5Padding on Base64 text; the IV is the key's first 8 bytes.
 */
object DesUtil {
    fun decrypt(text: String, key: String): String {
        val bytes = key.toByteArray(Charsets.UTF_8)
        // DESKeySpec takes the first 8 key bytes and throws when there are fewer.
        val secret = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(bytes))
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secret, IvParameterSpec(bytes, 0, 8))
        return String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
