/*
 * Lets a module be registered under a name rather than by the interfaces it serves.
 */
package app.modules;

/**
 * A module registered by name.
 */
public interface ModuleDescriptor {
    String getName();
}
