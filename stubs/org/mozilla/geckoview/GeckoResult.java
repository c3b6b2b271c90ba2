// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// GeckoResult: a value or an error that arrives later. Every listener runs on the main looper,
// posted after completion, never inline in complete() or then().
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {

    /** Called with the value; returns the next result in the chain, or null for "done, no value". */
    public interface OnValueListener<T, U> {
        GeckoResult<U> onValue(T value) throws Throwable;
    }

    /** Called with the error; returns the next result in the chain, or null for "done, no value". */
    public interface OnExceptionListener<V> {
        GeckoResult<V> onException(Throwable exception) throws Throwable;
    }

    /** A callback that takes one argument and returns nothing. */
    public interface Consumer<T> {
        void accept(T t);
    }

    private boolean complete;
    private T value;
    private Throwable exception;
    private final List<Runnable> listeners = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> r = new GeckoResult<>();
        r.complete(value);
        return r;
    }

    public void complete(T value) {
        finish(value, null);
    }

    public void completeExceptionally(Throwable exception) {
        finish(null, exception);
    }

    private void finish(T value, Throwable exception) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("result is already complete");
            }
            complete = true;
            this.value = value;
            this.exception = exception;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable r : toRun) {
            postToMain(r);
        }
    }

    /**
     * Chains a step. On a value, valueListener runs; on an error, exceptionListener runs. The returned
     * result completes as the listener's returned result does; a null return completes it with
     * null; a throw completes it with that throwable.
     */
    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener,
                                   OnExceptionListener<U> exceptionListener) {
        final GeckoResult<U> next = new GeckoResult<>();
        whenDone(done -> {
            GeckoResult<U> step;
            try {
                step = done.exception == null
                        ? valueListener.onValue(done.value)
                        : exceptionListener.onException(done.exception);
            } catch (Throwable t) {
                next.completeExceptionally(t);
                return;
            }
            if (step == null) {
                next.complete(null);
            } else {
                step.whenDone(next::completeFrom);
            }
        });
        return next;
    }

    public GeckoResult<Void> accept(Consumer<T> valueConsumer) {
        return accept(valueConsumer, null);
    }

    /** Runs valueConsumer on a value, errorConsumer on an error (with none, the error passes on). */
    public GeckoResult<Void> accept(Consumer<T> valueConsumer, Consumer<Throwable> errorConsumer) {
        return then(
                v -> {
                    valueConsumer.accept(v);
                    return null;
                },
                e -> {
                    if (errorConsumer == null) {
                        throw e;
                    }
                    errorConsumer.accept(e);
                    return null;
                });
    }

    // ---- internals ----

    private interface DoneListener<T> {
        void onDone(GeckoResult<T> done);
    }

    /** Runs l on the main looper once this result is complete (posted, never inline). */
    private void whenDone(DoneListener<T> l) {
        Runnable r = () -> l.onDone(this);
        synchronized (this) {
            if (!complete) {
                listeners.add(r);
                return;
            }
        }
        postToMain(r);
    }

    private void completeFrom(GeckoResult<T> done) {
        if (done.exception != null) {
            completeExceptionally(done.exception);
        } else {
            complete(done.value);
        }
    }

    static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
