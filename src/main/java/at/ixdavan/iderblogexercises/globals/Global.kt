/*
 * Turns a UTF-8 string into a lowercase hex SHA-256 digest, or into an HMAC-SHA256 digest under a
 * UTF-8 key. Each of the 32 digest bytes becomes two hex digits, so both results are 64 characters
 * long.
 */
package at.ixdavan.iderblogexercises.globals

import java.nio.charset.Charset
import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun hashSha256(value: String): String {
    val bytes = value.toByteArray(Charset.forName("UTF8"))
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(bytes)

    var hashed = ""
    for (i in digest.indices) {
        // %02x gives two digits per byte and treats negative bytes as unsigned: 10 gives 0a, and
        // -1 gives ff.
        hashed += String.format("%02x", digest[i])
    }

    return hashed
}

fun hmacSha256(key: String, value: String): String {
    val keyBytes = key.toByteArray(Charset.forName("UTF8"))
    val hmac = Mac.getInstance("HmacSHA256")
    hmac.init(SecretKeySpec(keyBytes, hmac.algorithm))

    val bytes = value.toByteArray(Charset.forName("UTF8"))
    val digest = hmac.doFinal(bytes)

    var hashed = ""
    for (i in digest.indices) {
        hashed += String.format("%02x", digest[i])
    }

    return hashed
}
