/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and carries the
 * ciphertext as lowercase hex. encrypt runs the cipher and then hex-encodes the bytes, while
 * decrypt hex-decodes first and then runs the cipher. Both return null when anything throws.
 */
package com.galnovel.analysiscustom.utils

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AESUtils {

    private const val AES = "AES"
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"


    fun encrypt(plainText: String, key: String): String? {
        return runCatching {
            // The key is used as its raw bytes in the platform charset and must be 16, 24 or 32
            // bytes long; any other length makes init throw, so the call returns null.
            val secretKey = SecretKeySpec(key.toByteArray(), AES)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val encryptedBytes = cipher.doFinal(plainText.toByteArray())
            byteArrayToHexString(encryptedBytes)
        }.getOrNull()
    }


    fun decrypt(encrypted: String, key: String): String? {
        return runCatching {
            val secretKey = SecretKeySpec(key.toByteArray(), AES)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            val decryptedBytes = cipher.doFinal(hexStringToByteArray(encrypted))
            String(decryptedBytes)
        }.getOrNull()
    }


    private fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        for (i in 0 until len step 2) {
            // Each pair of characters becomes one byte, so "1f" gives (1 shl 4) + 15 = 31; an
            // odd-length string or an invalid second digit throws here, and decrypt returns null.
            data[i / 2] =
                (((s[i].digitToIntOrNull(16) ?: -0x10) shl 4) + s[i + 1].digitToIntOrNull(16)!!).toByte()
        }
        return data
    }

    private fun byteArrayToHexString(bytes: ByteArray): String {
        val stringBuilder = StringBuilder()
        for (b in bytes) {
            // %02x prints a negative byte unsigned and padded, so -1 becomes "ff" and 5 becomes
            // "05".
            stringBuilder.append(String.format("%02x", b))
        }
        return stringBuilder.toString()
    }
}
