package app.util

import io.reactivex.rxjava3.core.Observable

// Function forms of the subscribeOn helpers, as the ad code calls them.

/** [observable] subscribed on the io scheduler. */
fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

/** [observable] subscribed on the main thread. */
fun <T : Any> subscribeOnMainThread(observable: Observable<T>): Observable<T> = observable.subscribeOnMainThread()
