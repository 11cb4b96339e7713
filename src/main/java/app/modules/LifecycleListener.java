/*
 * Lets a ModuleRegistry tell an object it holds that it has started and that it is being
 * destroyed.
 */
package app.modules;

import app.registry.ModuleRegistry;

/**
 * Told when the registry that holds it starts and when it is destroyed.
 */
public interface LifecycleListener {
    void onCreate(ModuleRegistry registry);

    void onDestroy();
}
