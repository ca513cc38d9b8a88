/*
 * Passes key first and message second to AESCrypt.encrypt and returns its output.
 */
package com.github.shadowsocks.utils

import com.scottyab.aescrypt.AESCrypt

/**
 * The API token: the message encrypted with the app's key, so that the server can read it back.
 */
object Signer {
    fun sign(message: String, key: String): String = AESCrypt.encrypt(key, message)
}
