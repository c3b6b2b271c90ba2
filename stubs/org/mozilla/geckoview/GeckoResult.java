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

    public GeckoResult() {}

    /** A result that completes the way {@code from} completes. */
    public GeckoResult(GeckoResult<T> from) {
        this();
        if (from != null) {
            from.whenDone(this::completeFrom);
        }
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> r = new GeckoResult<>();
        r.complete(value);
        return r;
    }

    public static <T> GeckoResult<T> fromException(Throwable error) {
        GeckoResult<T> r = new GeckoResult<>();
        r.completeExceptionally(error);
        return r;
    }

    public void complete(T value) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("result is already complete");
            }
            complete = true;
            this.value = value;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable r : toRun) {
            postToMain(r);
        }
    }

    public void completeExceptionally(Throwable exception) {
        if (exception == null) {
            throw new IllegalArgumentException("exception must not be null");
        }
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("result is already complete");
            }
            complete = true;
            this.exception = exception;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable r : toRun) {
            postToMain(r);
        }
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener) {
        return then(valueListener, null);
    }

    /**
     * Chains a step. On a value, valueListener runs (a null listener passes the value through);
     * on an error, exceptionListener runs (a null listener passes the error through). The returned
     * result completes as the listener's returned result does; a null return completes it with
     * null; a throw completes it with that throwable.
     */
    @SuppressWarnings("unchecked")
    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener,
                                   OnExceptionListener<U> exceptionListener) {
        final GeckoResult<U> next = new GeckoResult<>();
        whenDone(done -> {
            GeckoResult<U> step;
            try {
                if (done.exception == null) {
                    if (valueListener == null) {
                        next.complete((U) done.value);
                        return;
                    }
                    step = valueListener.onValue(done.value);
                } else {
                    if (exceptionListener == null) {
                        next.completeExceptionally(done.exception);
                        return;
                    }
                    step = exceptionListener.onException(done.exception);
                }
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

    public <U> GeckoResult<U> exceptionally(OnExceptionListener<U> exceptionListener) {
        return then(null, exceptionListener);
    }

    public GeckoResult<Void> accept(Consumer<T> valueConsumer) {
        return accept(valueConsumer, null);
    }

    /** Runs valueConsumer on a value, errorConsumer on an error (with none, the error passes on). */
    public GeckoResult<Void> accept(Consumer<T> valueConsumer, Consumer<Throwable> errorConsumer) {
        return then(
                v -> {
                    if (valueConsumer != null) {
                        valueConsumer.accept(v);
                    }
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
