/*
 * Turns a TextView's onTextChanged callbacks into a stream of the changed text. Each subscription
 * attaches its own watcher, which doubles as the subscriber's disposable and detaches itself on
 * dispose. latestValue returns the view's current text directly.
 */
package textevents

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.reactivex.rxjava3.android.MainThreadDisposable as ListenerDisposable
import io.reactivex.rxjava3.core.Observer as ValueObserver
import rx.ValueObservable

class TextChangesObservable(
    private val view: TextView
) : ValueObservable<CharSequence>() {

    override fun attachObserver(observer: ValueObserver<in CharSequence>) {
        val listener = TextChangesListener(view, observer)
        // The disposable is handed over before the watcher is attached, so an early dispose takes
        // effect before any emission.
        observer.onSubscribe(listener)
        view.addTextChangedListener(listener)
    }

    override fun latestValue(): CharSequence {
        return view.text
    }

    private class TextChangesListener(
        private val view: TextView,
        private val observer: ValueObserver<in CharSequence>
    ) : ListenerDisposable(), TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Default callback do nothing
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Text changes that arrive after disposal but before the watcher is removed are not
            // emitted.
            if (!isDisposed()) {
                observer.onNext(s)
            }
        }

        override fun afterTextChanged(s: Editable) {
            // Default callback do nothing
        }

        override fun onDispose() {
            view.removeTextChangedListener(this)
        }
    }
}
