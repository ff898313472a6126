package app.feed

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
 * With no activity, the stream is returned unbound.
 */
fun <T : Any> Observable<T>.bindToActivityIfNotNull(bindable: FlipboardActivity?): Observable<T> {
    if (bindable == null) {
        return this
    }
    return bindToActivity(bindable)
}

/**
 * Throws ClassCastException if the unwrapped context is not a FlipboardActivity.
 */
fun View.getActivity(): FlipboardActivity {
    return DimensionUtils.unwrapContext(context) as FlipboardActivity
}

/** The property form of [getActivity] that Kotlin callers read (`view.activity`). */
val View.activity: FlipboardActivity
    get() = getActivity()
