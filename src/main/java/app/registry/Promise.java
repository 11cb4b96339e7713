package app.registry;

/**
 * Completes a call with a value or an error.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message, Throwable cause);

    /**
     * Rejects with no cause, passing null as the Throwable.
     */
    default void reject(String code, String message) {
        reject(code, message, null);
    }
}
