/*
 * A lifecycle-aware module that the registry files under every class getInterfaces returns.
 */
package app.modules;

import java.util.List;

/**
 * A module registered by each interface class it serves.
 */
public interface ModuleProvider extends LifecycleListener {
    List<Class> getInterfaces();
}
