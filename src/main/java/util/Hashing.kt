package util

import java.security.MessageDigest

/** The SHA-1 of [value]'s UTF-8 bytes, as 40 lowercase hex digits. */
fun sha1Str(value: String): String =
    MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
