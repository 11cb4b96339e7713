package future;

import common.Preconditions;

import android.util.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * A Future abstraction for reporting progress and providing a way to be notified asynchronously.
 *
 * <p>The future reaches at most one terminal state, success or failure; closing it cancels it.
 */
public abstract class ProgressFuture implements Future {
    /** Returns the hook consulted before a listener is dispatched; there is none by default. */
    public static DispatchHook empty() {
        // Always null. dispatch calls this and ignores the result.
        return null;
    }

    protected ProgressFuture() {}

    /** Hook type returned by {@link #empty()}. */
    public interface DispatchHook {}

    // IN_PROGRESS until the future reaches its single terminal state, SUCCESS or FAILURE
    private enum State {
        IN_PROGRESS,
        SUCCESS,
        FAILURE
    }

    private Object value = null;
    private Throwable failure = null;
    /**
     * A concurrent queue lets the notify methods iterate without the lock while addListener and
     * close change it.
     */
    private final ConcurrentLinkedQueue<Pair<FutureListener, Executor>> listeners =
            new ConcurrentLinkedQueue<Pair<FutureListener, Executor>>();

    private float progress = 0f;

    private boolean cancelled = false;

    /**
     * The extras reported by a call to a method such as {@link #setValueAndExtras(Object, boolean,
     * Map)}. This field is set before firing {@link FutureListener#onSuccess} and {@link
     * FutureListener#onFailure}.
     */
    private Map extras;

    // Whether the future is still in progress or in which terminal state it is.
    private State state = State.IN_PROGRESS;

    /** Returns true if the future's value is set. */
    @Override
    public synchronized boolean hasValue() {
        // False after close, which nulls the value. A result set with success false can make this
        // true while the future is still in progress.
        return value != null;
    }

    @Override
    public synchronized boolean isDone() {
        return state != State.IN_PROGRESS;
    }

    @Override
    public synchronized float getProgress() {
        return progress;
    }

    public synchronized boolean isFailure() {
        return state == State.FAILURE;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns whether this future has been cancelled while still pending, otherwise it returns
     * false.
     */
    private synchronized boolean isCancelledWhilePending() {
        return isCancelled() && !isDone();
    }

    @Override
    public synchronized Throwable getFailure() {
        return failure;
    }

    @Override
    public boolean wasInterrupted() {
        // ProgressFuture base class does not distinguish between running and cancelled pending.
        return false;
    }

    @Override
    public Map getExtras() {
        return this.extras;
    }

    @Override
    public synchronized Object getValue() {
        return this.value;
    }

    @Override
    public boolean close() {
        Object valueToDiscard;
        // The value is taken under the lock but discarded after it, so onDiscard never runs inside
        // the monitor.
        synchronized (this) {
            // This check ensures we only cancel the first time.
            if (cancelled) return false;
            this.cancelled = true;
            valueToDiscard = this.value;
            this.value = null;
        }

        if (valueToDiscard != null) {
            onDiscard(valueToDiscard);
        }
        // Only a future with no terminal state sends onCancelled. Closing a finished future
        // notifies no one.
        if (!isDone()) {
            // This future has just been cancelled while pending, before it was finished.
            notifyListeners();
        }
        synchronized (this) {
            // Once cleared, no later progress reaches old listeners, and addListener ignores new
            // ones after close.
            listeners.clear();
        }
        return true;
    }

    protected void onDiscard(Object value) {
        // By default, does nothing. Subclasses may override this to release a discarded value.
    }

    /**
     * Set an extras map that's fetched from {@link #getExtras()}.
     *
     * @param extras the extras map with its key-values.
     */
    protected void setExtras(Map extras) {
        this.extras = extras;
    }

    /**
     * Set the failure exception, no-op if the future is already in a terminal state.
     *
     * @return whether the failure exception was set to the given one.
     */
    protected boolean setException(Throwable t) {
        return setExceptionWithExtras(t, /* extras= */ null);
    }

    /**
     * Set the failure exception and extras, no-op if the future is already in a terminal state.
     *
     * @return whether the failure exception & extras were set to the given ones.
     */
    protected boolean setExceptionWithExtras(Throwable t, Map extras) {
        // setFailure refuses once closed or terminal, so listeners hear only the first terminal
        // transition.
        boolean finished = setFailure(t, extras);
        if (finished) {
            notifyListeners();
        }
        return finished;
    }

    /**
     * Set the future value and extras, no-op if the future is already in a terminal state.
     *
     * @return whether the value & extras was set to the given ones.
     */
    protected boolean setValueAndExtras(Object value, boolean success, Map extras) {
        boolean done = setResult(value, success);
        if (done) {
            setExtras(extras);
            notifyListeners();
        }
        return done;
    }

    /**
     * Update the progress of the future, no-op if the future is already in a terminal state or the
     * progress is less than the existing reported progress.
     */
    protected boolean setProgress(float progress) {
        boolean updated = updateProgress(progress);
        if (updated) notifyProgress();
        return updated;
    }

    /**
     * Add a Listener to the future.
     *
     * @param listener A FutureListener that will be invoked in the {@link Executor} provided when
     *     the future's state changes.
     * @param executor The executor in which the listener will run.
     */
    @Override
    public void addListener(final FutureListener listener, final Executor executor) {
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(executor);
        boolean notifyNow = false;
        synchronized (this) {
            // After close, a listener is dropped without any callback.
            if (cancelled) return; // Just ignore.
            // Listeners added once the future is terminal are not stored. They get only the
            // immediate dispatch below.
            if (state == State.IN_PROGRESS) {
                listeners.add(Pair.create(listener, executor));
            }
            // This is true for a value set while still in progress, too.
            notifyNow = this.hasValue() || this.isDone() || isCancelledWhilePending();
        }
        // The immediate notification happens outside of the lock.
        if (notifyNow) {
            // Dispatching outside the monitor means listener code on a direct executor never holds
            // this future's lock.
            dispatch(listener, executor, this.isFailure(), isCancelledWhilePending());
        }
    }

    /** Fires the failure, cancellation or success event. */
    protected void dispatch(
            final FutureListener listener,
            Executor executor,
            final boolean failed,
            final boolean cancelledWhilePending) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (failed) {
                    listener.onFailure(ProgressFuture.this);
                } else if (cancelledWhilePending) {
                    listener.onCancelled(ProgressFuture.this);
                } else {
                    listener.onSuccess(ProgressFuture.this);
                }
            }
        };
        // the hook is looked up, its result is not used here
        empty();
        executor.execute(runnable);
    }

    /** Fires the progress event */
    protected void notifyProgress() {
        for (Pair<FutureListener, Executor> pair : listeners) {
            final FutureListener listener = pair.first;
            final Executor executor = pair.second;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(ProgressFuture.this);
                }
            });
        }
    }

    /** Notifies listeners whether the future failed, was cancelled while pending or succeeded. */
    private void notifyListeners() {
        // Both flags are read once, so every listener in this pass gets the same event.
        boolean failed = isFailure();
        boolean cancelledWhilePending = isCancelledWhilePending();
        for (Pair<FutureListener, Executor> pair : listeners) {
            dispatch(pair.first, pair.second, failed, cancelledWhilePending);
        }
    }

    private synchronized boolean setFailure(Throwable t, Map extras) {
        // Ignored once the future is closed or in a terminal state.
        if (cancelled || state != State.IN_PROGRESS) {
            return false;
        }
        state = State.FAILURE;
        failure = t;
        this.extras = extras;
        return true;
    }

    private boolean setResult(Object result, boolean success) {
        Object discard = null;
        try {
            synchronized (this) {
                // A refused result still reaches onDiscard so that it gets released.
                if (cancelled || state != State.IN_PROGRESS) {
                    // the new value is not taken, so it is discarded
                    discard = result;
                    return false;
                }

                // With success false the state stays IN_PROGRESS, so a later call may replace the
                // value.
                if (success) {
                    state = State.SUCCESS;
                    progress = 1f;
                }
                // a replaced value is discarded
                if (value != result) {
                    discard = value;
                    value = result;
                }
                return true;
            }
        } finally {
            // onDiscard runs after the monitor is released, including on the refused path.
            if (discard != null) {
                onDiscard(discard);
            }
        }
    }

    private synchronized boolean updateProgress(float progress) {
        // Ignore progress if we're already in a terminal state.
        if (cancelled || state != State.IN_PROGRESS) {
            return false;
        }
        // Progress never goes backwards: 0.3 after 0.5 is refused. An equal value is accepted and
        // notifies again.
        if (progress < this.progress) return false;

        this.progress = progress;
        return true;
    }
}
