/*
 * Turns a TextView's afterTextChanged callbacks into observable events. Each subscription adds its
 * own watcher, which is also the subscriber's disposable, and disposing removes the watcher.
 * latestValue reads the view's current editable text without waiting for a change.
 */
package textevents

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.reactivex.rxjava3.android.MainThreadDisposable as ListenerDisposable
import io.reactivex.rxjava3.core.Observer as ValueObserver
import rx.ValueObservable

class AfterTextChangeObservable(
    private val view: TextView
) : ValueObservable<TextViewAfterTextChangeEvent>() {

    override fun attachObserver(observer: ValueObserver<in TextViewAfterTextChangeEvent>) {
        val listener = AfterTextChangeListener(view, observer)
        // The observer receives the disposable before the watcher is attached, so it can dispose
        // before any event arrives.
        observer.onSubscribe(listener)
        view.addTextChangedListener(listener)
    }

    private class AfterTextChangeListener(
        private val view: TextView,
        private val observer: ValueObserver<in TextViewAfterTextChangeEvent>
    ) : ListenerDisposable(), TextWatcher {
        override fun afterTextChanged(s: Editable) {
            observer.onNext(TextViewAfterTextChangeEvent(view, s))
        }
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            // Default callback do nothing
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // Default callback do nothing
        }

        /**
         * Removing the watcher stops all further events for this subscriber only; other
         * subscriptions keep their own watchers.
         */
        override fun onDispose() {
            view.removeTextChangedListener(this)
        }
    }

    override fun latestValue(): TextViewAfterTextChangeEvent {
        // editableText is null when the view's text is not editable, which is why the event's
        // field is nullable.
        return TextViewAfterTextChangeEvent(view, view.editableText)
    }
}
