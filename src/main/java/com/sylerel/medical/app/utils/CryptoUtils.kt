/*
 * Decrypts the server's sign-in reply. The first 12 bytes of the Base64 payload are the GCM IV,
 * and the rest is the ciphertext followed by a 128-bit tag. doFinal checks the tag and throws
 * AEADBadTagException when the key or the data don't match, so a wrong key fails with an exception
 * rather than giving garbled text.
 */
package com.sylerel.medical.app.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    private const val IV_SIZE = 12

    /** Decrypts Base64 text holding a 12-byte IV and then AES-GCM ciphertext with its tag. */
    fun decrypt(text: String, key: ByteArray): String {
        val data = Base64.decode(text, Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is taken straight from data[0..12). For example, a 60-byte payload gives 12 IV
        // bytes and 48 bytes for doFinal, the last 16 of them the tag.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, IV_SIZE))
        return String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE), Charsets.UTF_8)
    }
}
