/*
 * Declares an abstract class whose only static init method does nothing.
 */
package app.near;

public abstract class Placeholder {
    public static void init() {
    }
}
