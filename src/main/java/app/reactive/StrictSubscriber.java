/*
 * Sits between upstream and a downstream subscriber and enforces two Reactive Streams rules, at
 * most one onSubscribe and only positive request amounts, reporting any breach as an error. The
 * inherited AtomicInteger and the errors holder are HalfSerializer state, which keeps onNext,
 * onError and onComplete from reaching downstream concurrently. requested holds demand made before
 * upstream arrives.
 */
package app.reactive;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.internal.subscriptions.SubscriptionHelper;

import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.internal.util.HalfSerializer;

import io.reactivex.FlowableSubscriber;

public class StrictSubscriber<T> extends AtomicInteger implements FlowableSubscriber<T>, Subscription {
    final AtomicLong requested;
    final AtomicBoolean once;
    final AtomicReference<Subscription> subscription;
    final AtomicThrowable errors;
    final Subscriber<? super T> downstream;
    volatile boolean done;

    public StrictSubscriber(Subscriber<? super T> subscriber) {
        this.downstream = subscriber;
        this.errors = new AtomicThrowable();
        this.requested = new AtomicLong();
        this.subscription = new AtomicReference<>();
        this.once = new AtomicBoolean();
    }

    @Override
    public void onNext(T t) {
        HalfSerializer.onNext(this.downstream, t, this, this.errors);
    }

    @Override
    public void onSubscribe(Subscription subscription) {
        if (this.once.compareAndSet(false, true)) {
            // Downstream gets this wrapper before upstream is stored. Any request it makes in that
            // gap is held in requested and replayed by deferredSetOnce.
            this.downstream.onSubscribe(this);
            SubscriptionHelper.deferredSetOnce(this.subscription, this.requested, subscription);
            return;
        }
        // The extra subscription is cancelled, the first one is cancelled too, and then the
        // violation is sent downstream as an error.
        subscription.cancel();
        cancel();
        onError(new IllegalStateException("§2.12 violated: onSubscribe must be called at most once"));
    }

    @Override
    public void cancel() {
        // Once done is set by a terminal signal, cancel does nothing.
        if (!this.done) {
            SubscriptionHelper.cancel(this.subscription);
        }
    }

    @Override
    public void onComplete() {
        this.done = true;
        HalfSerializer.onComplete(this.downstream, this, this.errors);
    }

    @Override
    public void onError(Throwable th) {
        this.done = true;
        HalfSerializer.onError(this.downstream, th, this, this.errors);
    }

    @Override
    public void request(long j) {
        // A zero or negative amount cancels upstream and fails downstream. For example, request(0)
        // produces the 3.9 message ending in 0.
        if (j <= 0) {
            cancel();
            onError(new IllegalArgumentException("§3.9 violated: positive request amount required but it was " + j));
            return;
        }
        SubscriptionHelper.deferredRequest(this.subscription, this.requested, j);
    }
}
