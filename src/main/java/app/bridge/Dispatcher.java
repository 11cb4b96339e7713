/*
 * Declares a dispatch entry point that takes a Task whose run returns an Object.
 */
package app.bridge;

public interface Dispatcher {
    Object dispatch(Task task);

    interface Task {
        Object run();
    }
}
