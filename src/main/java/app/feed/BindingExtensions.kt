package app.feed

import android.view.View

import app.util.DimensionUtils

import flipboard.activities.FlipboardActivity

import gj.ViewDetachTransformer

import vj.m_2

fun <T> m_2<T>.bindToView(bindable: View): m_2<T> {
    return h(ViewDetachTransformer.bindView(bindable))
}

fun <T> m_2<T>.bindToActivity(bindable: FlipboardActivity): m_2<T> {
    return h(ViewDetachTransformer.bindActivity(bindable))
}

/**
 * With no activity, the stream is returned unbound.
 */
fun <T> m_2<T>.bindToActivityIfNotNull(bindable: FlipboardActivity?): m_2<T> {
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
