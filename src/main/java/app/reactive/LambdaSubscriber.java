/*
 * Wraps four callbacks as a Reactive Streams subscriber that is also its own Subscription and
 * Disposable. The inherited AtomicReference holds the upstream subscription. Swapping in the
 * CANCELLED marker is the single terminal state: it stops further onNext calls, makes dispose and
 * cancel equivalent, and sends any later error to RxJavaPlugins rather than to the callback.
 */
package app.reactive;

import org.reactivestreams.Subscription;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.internal.subscriptions.SubscriptionHelper;

import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.FlowableSubscriber;

import io.reactivex.disposables.Disposable;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class LambdaSubscriber<T> extends AtomicReference<Subscription> implements FlowableSubscriber<T>, Subscription, Disposable {
    final Action onCompleteAction;
    final Consumer<? super Throwable> onErrorAction;
    final Consumer<? super T> onNextAction;
    final Consumer<? super Subscription> onSubscribeAction;

    public LambdaSubscriber(Consumer<? super T> consumer, Consumer<? super Throwable> consumer2, Action action, Consumer<? super Subscription> consumer3) {
        this.onNextAction = consumer;
        this.onErrorAction = consumer2;
        this.onCompleteAction = action;
        this.onSubscribeAction = consumer3;
    }

    public boolean isDisposed() {
        return get() == SubscriptionHelper.CANCELLED;
    }

    @Override // Subscriber
    public void onNext(T t) {
        if (!isDisposed()) {
            try {
                this.onNextAction.accept(t);
            } catch (Throwable th) {
                // A throwing onNext consumer cancels upstream and turns its failure into onError,
                // so no more items are delivered.
                Exceptions.throwIfFatal(th);
                get().cancel();
                onError(th);
            }
        }
    }

    @Override // FlowableSubscriber, Subscriber
    public void onSubscribe(Subscription subscription) {
        // Only the first subscription is accepted. The onSubscribe callback gets this wrapper
        // rather than the raw subscription, so its requests and cancels go through here. If the
        // callback throws, upstream is cancelled and the error goes to onError.
        if (SubscriptionHelper.setOnce(this, subscription)) {
            try {
                this.onSubscribeAction.accept(this);
            } catch (Throwable th) {
                Exceptions.throwIfFatal(th);
                subscription.cancel();
                onError(th);
            }
        }
    }

    @Override // Subscription
    public void cancel() {
        SubscriptionHelper.cancel(this);
    }

    @Override // Disposable
    public void dispose() {
        cancel();
    }

    @Override // Subscriber
    public void onComplete() {
        if (get() != SubscriptionHelper.CANCELLED) {
            // The marker is set before the action runs, so a re-entrant or late onError sees the
            // terminal state and goes to the global handler.
            lazySet(SubscriptionHelper.CANCELLED);
            try {
                this.onCompleteAction.run();
            } catch (Throwable th) {
                Exceptions.throwIfFatal(th);
                RxJavaPlugins.onError(th);
            }
        }
    }

    @Override // Subscriber
    public void onError(Throwable th) {
        if (get() != SubscriptionHelper.CANCELLED) {
            lazySet(SubscriptionHelper.CANCELLED);
            try {
                this.onErrorAction.accept(th);
                return;
            } catch (Throwable th2) {
                Exceptions.throwIfFatal(th2);
                // When the error consumer itself throws, both throwables are combined so that
                // neither is lost.
                RxJavaPlugins.onError(new CompositeException(th, th2));
                return;
            }
        }
        // Errors that arrive after completion, an earlier error or cancellation cannot reach the
        // consumer, so they go to the global handler.
        RxJavaPlugins.onError(th);
    }

    @Override // Subscription
    public void request(long j) {
        get().request(j);
    }
}
