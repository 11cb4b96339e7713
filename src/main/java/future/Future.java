/*
 * A value produced asynchronously. Callers poll hasValue, isDone, getProgress and getFailure, or
 * register a FutureListener together with the executor its callbacks should run on.
 */
package future;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A result that arrives later, with progress on the way, and listeners told of each change.
 */
public interface Future {
    boolean hasValue();

    Object getValue();

    boolean isDone();

    float getProgress();

    Throwable getFailure();

    boolean wasInterrupted();

    Map getExtras();

    /** Cancels the future and releases its value; false when it was already closed. */
    boolean close();

    void addListener(FutureListener listener, Executor executor);
}
