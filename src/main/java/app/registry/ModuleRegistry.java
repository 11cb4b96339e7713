/*
 * Maps each interface class that a provider lists to that provider, and keeps descriptors by name.
 * start runs the create pass once, handing the registry to each provider and to each listener
 * still reachable. Both lifecycle passes first build a fresh list of providers followed by live
 * weakly held listeners, then call them in that order. The owner is held only through a weak
 * reference.
 */
package app.registry;

import app.modules.LifecycleListener;
import app.modules.ModuleDescriptor;
import app.modules.ModuleProvider;
import app.owner.RegistryOwner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds modules by the interface classes they serve and by name, and hands itself to them when it
 * starts.
 */
public class ModuleRegistry {
    /**
     * A provider listing several interfaces is stored under each of them. A later provider
     * claiming the same class replaces the earlier one.
     */
    private final Map<Class, ModuleProvider> modulesByClass = new HashMap<>();
    /**
     * For a duplicate descriptor name, the last one registered wins.
     */
    private final Map<String, ModuleDescriptor> modulesByName = new HashMap<>();
    private final List<WeakReference<LifecycleListener>> lifecycleListeners = new ArrayList<>();

    /**
     * Set only inside the synchronized start, after the create pass.
     */
    private volatile boolean started = false;
    private WeakReference<RegistryOwner> owner = new WeakReference<>(null);

    /**
     * Providers register in collection order, so for a shared interface class the last provider in
     * the collection is kept.
     */
    public ModuleRegistry(Collection<ModuleProvider> providers, Collection<ModuleDescriptor> descriptors) {
        for (ModuleProvider provider : providers) register(provider);
        for (ModuleDescriptor descriptor : descriptors) {
            registerByName(descriptor);
        }
    }

    public synchronized void start() {
        if (!started) {
            dispatchCreate();
            // If an onCreate throws, started stays false and a later start call reruns the whole
            // pass.
            started = true;
        }
    }

    public Object getModule(Class interfaceClass) {
        // This is an exact key lookup with no superclass matching, and it returns null when
        // nothing is registered.
        return modulesByClass.get(interfaceClass);
    }

    /** Passes this registry to every registered provider and live listener. */
    public void dispatchCreate() {
        // values() repeats a provider once per interface it serves. Example: a provider registered
        // under two classes receives onCreate twice.
        List listeners = new ArrayList<>(modulesByClass.values());
        for (WeakReference<LifecycleListener> listener : lifecycleListeners) {
            LifecycleListener lifecycleListener = listener.get();
            // Listeners whose references have been cleared are skipped.
            if (lifecycleListener != null) {
                listeners.add(lifecycleListener);
            }
        }
        for (LifecycleListener listener : (List<LifecycleListener>) listeners) {
            listener.onCreate(this);
        }
    }

    /** Notifies every registered provider and live listener of destruction. */
    public void dispatchDestroy() {
        // Built the same way as in dispatchCreate, so the same repetition applies to onDestroy.
        List listeners = new ArrayList<>(modulesByClass.values());
        for (WeakReference<LifecycleListener> listener : lifecycleListeners) {
            LifecycleListener lifecycleListener = listener.get();
            if (lifecycleListener != null) {
                listeners.add(lifecycleListener);
            }
        }
        for (LifecycleListener listener : (List<LifecycleListener>) listeners) {
            listener.onDestroy();
        }
    }

    public void register(ModuleProvider provider) {
        for (Class clazz : provider.getInterfaces()) {
            modulesByClass.put(clazz, provider);
        }
    }

    public void registerByName(ModuleDescriptor descriptor) {
        String accessorName = descriptor.getName();
        modulesByName.put(accessorName, descriptor);
    }

    /** Keeps the owner only weakly. */
    public void setOwner(RegistryOwner owner) {
        this.owner = new WeakReference<>(owner);
    }
}
