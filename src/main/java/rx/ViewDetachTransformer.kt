/*
 * Cuts a stream off with takeUntil on an end signal. detaches emits when the view leaves its
 * window. destroys emits on the owner's ON_DESTROY, or at once if the owner is already destroyed.
 * Both signals subscribe and unsubscribe on the main thread, where the view listener and the
 * lifecycle observer are added and removed. The companion's many factory names all lead to these
 * two signals.
 */
package rx

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Ends a stream when a view is detached from its window, or when an activity or fragment is
 * destroyed, so nothing is delivered to a screen that is gone.
 */
class ViewDetachTransformer<T : Any> private constructor(private val end: Observable<Unit>) : ObservableTransformer<T, T> {

    /**
     * At the first end signal, takeUntil completes the downstream and disposes the upstream, which
     * also removes the listener or observer.
     */
    override fun apply(upstream: Observable<T>): ObservableSource<T> = upstream.takeUntil(end)

    companion object {
        @JvmStatic
        fun <T : Any> bindView(view: View): ViewDetachTransformer<T> = ViewDetachTransformer(detaches(view))

        @JvmStatic
        fun <T : Any> forView(view: View): ViewDetachTransformer<T> = bindView(view)

        @JvmStatic
        fun <T : Any> bindActivity(owner: LifecycleOwner): ViewDetachTransformer<T> = ViewDetachTransformer(destroys(owner))

        @JvmStatic
        fun <T : Any> bindToView(view: View): ViewDetachTransformer<T> = bindView(view)

        /** Ends the stream when the activity or fragment is destroyed. */
        @JvmStatic
        fun <T : Any> bindTo(owner: LifecycleOwner): ViewDetachTransformer<T> = bindActivity(owner)

        @JvmStatic
        fun <T : Any> from(owner: LifecycleOwner): ViewDetachTransformer<T> = bindActivity(owner)

        private fun detaches(view: View): Observable<Unit> = Observable.create<Unit> { emitter ->
            val listener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}

                override fun onViewDetachedFromWindow(v: View) {
                    // A later detach could emit again, but takeUntil only needs the first one.
                    emitter.onNext(Unit)
                }
            }
            view.addOnAttachStateChangeListener(listener)
            // Removing the listener on dispose keeps the view from holding the emitter after the
            // stream has ended.
            emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
        }.subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread())

        private fun destroys(owner: LifecycleOwner): Observable<Unit> = Observable.create<Unit> { emitter ->
            val lifecycle = owner.lifecycle
            // An owner that is already destroyed will not send ON_DESTROY again, so the end is
            // signalled at once and no observer is added.
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                emitter.onNext(Unit)
                return@create
            }
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit)
            }
            // This runs on the main thread because of subscribeOn below, which androidx lifecycle
            // registries require for adding and removing observers.
            lifecycle.addObserver(observer)
            // the stream may end on another thread; the lifecycle is only touched on the main thread
            emitter.setCancellable { lifecycle.removeObserver(observer) }
        }.subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread())
    }
}
