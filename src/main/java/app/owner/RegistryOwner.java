package app.owner;

/**
 * Whatever owns a module registry; the registry keeps it only weakly.
 */
public interface RegistryOwner {
}
