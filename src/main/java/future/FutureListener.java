/*
 * Receives a Future's progress updates and its outcome as success, failure or cancellation.
 */
package future;

/**
 * Told, on the executor it was added with, how a {@link Future} ends and how it progresses.
 */
public interface FutureListener {
    void onSuccess(Future future);

    void onFailure(Future future);

    void onCancelled(Future future);

    void onProgress(Future future);
}
