/*
 * Exposes a TextView's after-text-change events as a ValueObservable, with a new observable per
 * call.
 */
@file:JvmName("ViewEvents")
@file:JvmMultifileClass

package textevents

import android.widget.TextView
import rx.ValueObservable

fun TextView.afterTextChangeEvents() : ValueObservable<TextViewAfterTextChangeEvent> {
    return AfterTextChangeObservable(this)
}
