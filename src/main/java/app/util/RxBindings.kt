package app.util

import android.view.View
import app.feed.bindToActivity
import app.feed.bindToView
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable

/**
 * Ties the stream to a view: it ends when the view is detached.
 */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = bindToView(view)

/**
 * Ties the stream to an activity: it ends when the activity is destroyed.
 */
fun <T : Any> Observable<T>.bindTo(activity: FlipboardActivity): Observable<T> = bindToActivity(activity)
