/*
 * Extensions that tie an Observable's lifetime to a view or an activity through
 * ViewDetachTransformer, and that find the hosting FlipboardActivity from a view or a context.
 */
package app.feed

import android.content.Context
import android.view.View

import app.util.DimensionUtils

import flipboard.activities.FlipboardActivity

import rx.ViewDetachTransformer

import io.reactivex.rxjava3.core.Observable

fun <T : Any> Observable<T>.bindToView(bindable: View): Observable<T> {
    return compose(ViewDetachTransformer.bindView(bindable))
}

fun <T : Any> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> {
    return compose(ViewDetachTransformer.bindActivity(bindable))
}

/**
 * A null activity gets the stream back unchanged, with no lifetime binding added.
 */
fun <T : Any> Observable<T>.bindToActivityIfNotNull(bindable: FlipboardActivity?): Observable<T> {
    if (bindable == null) {
        return this
    }
    return bindToActivity(bindable)
}

fun View.getActivity(): FlipboardActivity {
    // The cast throws ClassCastException if the unwrapped context is not a FlipboardActivity.
    return DimensionUtils.unwrapContext(context) as FlipboardActivity
}

/** The same as [View.getActivity], in the call form that takes the view first. */
@JvmName("activityOf")
fun getActivity(view: View): FlipboardActivity = view.getActivity()

/** The property form of [getActivity] that Kotlin callers read (`view.activity`). */
@get:JvmName("activityOfView")
val View.activity: FlipboardActivity
    get() = getActivity()

/**
 * The same unwrap-and-cast as the View version, so it fails the same way for a
 * non-FlipboardActivity context.
 */
fun Context.getActivity(): FlipboardActivity {
    return DimensionUtils.unwrapContext(this) as FlipboardActivity
}
