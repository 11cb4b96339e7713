/*
 * Returns a fixed integer for two known package class names and 0 for anything else.
 */
package app.registry;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import java.util.Map;

public final class PackageRegistry {
    public static final PackageRegistry INSTANCE = new PackageRegistry();

    private static final Map knownPackages = MapsKt.mapOf(
            TuplesKt.to("host.exp.exponent.experience.splashscreen.legacy.SplashScreenPackage", 11),
            TuplesKt.to("expo.modules.updates.UpdatesPackage", 10)
    );

    private PackageRegistry() {
    }

    public final int versionOf(String packageName) {
        Integer v;
        // Example: the updates package name yields 10. Null or an unlisted name yields 0 rather
        // than throwing.
        return packageName != null && (v = (Integer) knownPackages.get(packageName)) != null ? v : 0;
    }
}
