/*
 * Hash and encoding helpers on String that return the receiver unchanged if the underlying call
 * throws.
 */
package com.galnovel.analysiscustom.utils

import android.util.Base64
import java.security.MessageDigest

fun String.md5(): String {
    runCatching {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(this.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        digest.forEach {
            // Masking with 0xFF turns a negative byte such as -1 into 255, "ff", and one-digit
            // values get a leading zero, so a digest gives 32 hex characters.
            val i = it.toInt() and 0xFF
            val hexString = Integer.toHexString(i)
            if (hexString.length == 1) {
                sb.append('0')
            }
            sb.append(hexString)
        }
        return sb.toString()
    }
    return this
}
fun String.base64(): String {
    runCatching {
        // Base64.DEFAULT wraps long output and ends it with a newline.
        return Base64.encodeToString(this.toByteArray(), Base64.DEFAULT)
    }
    return this
}
