/*
 * Small extensions: dismissing a snackbar only while shown, hex digests of strings, and setting
 * upper-cased titles on material alert dialog builders from text or a string resource.
 */
package app.feed

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.security.MessageDigest
import java.util.Locale

fun Snackbar.dismissIfShown() {
    if (isShown) {
        dismiss()
    }
}

fun String.md5(): String = hash(this, "MD5")

fun String.sha1(): String = hash(this, "SHA-1")

fun String.sha256(): String = hash(this, "SHA-256")

/**
 * Digests the UTF-8 bytes and appends each byte as two hex digits; %02x prints a negative Byte
 * unsigned, so -1 becomes ff, and MD5 yields 32 characters, SHA-1 40, SHA-256 64.
 */
private fun hash(input: String, algorithmName: String): String = input.toByteArray(Charsets.UTF_8)
    .let { MessageDigest.getInstance(algorithmName).digest(it) }
    .fold(StringBuilder(), { sb, b -> sb.append(String.format(Locale.getDefault(), "%02x", b)) })
    .toString()

// Sets the title from a string resource, upper-cased
fun AlertDialogBuilder.setTitleRes(title: Int): AlertDialogBuilder {
    val t = context.getString(title)
    return setUppercaseTitle(t)
}

/** [setTitleRes] called with the builder as an argument. */
@JvmName("setTitleResOf")
fun setTitleRes(builder: AlertDialogBuilder, title: Int): AlertDialogBuilder = builder.setTitleRes(title)

/** [setUppercaseTitle] called with the builder as an argument. */
@JvmName("setUppercaseTitleOf")
fun setUppercaseTitle(builder: AlertDialogBuilder, title: String): AlertDialogBuilder = builder.setUppercaseTitle(title)

fun AlertDialogBuilder.setUppercaseTitle(title: String): AlertDialogBuilder {
    // uppercase() uses the invariant locale, not the device's.
    val t = title.uppercase()
    return setTitle(t)
}
