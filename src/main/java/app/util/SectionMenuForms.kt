/*
 * Short forwarding names for copying text to the clipboard, formatting templates and observing
 * streams on the main thread.
 */
package app.util

import android.content.Context
import app.time.ClipboardHelper
import io.reactivex.rxjava3.core.Observable

/** The callers' short forms of [ClipboardHelper], [StringFormatter] and [observeOnMainThread]. */
fun Context.copyToClipboard(text: String?) = with(ClipboardHelper) { copyToClipboard(text.orEmpty()) }

/**
 * Accepts the throwable conversions "%-E" and "%-e" as well.
 */
fun formatTemplate(template: String, vararg args: Any?): String = StringFormatter.format(template, *args)

fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOnMainThread()
