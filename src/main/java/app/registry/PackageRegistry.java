package app.registry;

import P5.s_2;

import Q5.P_2;

import java.util.Map;

public final class PackageRegistry {
    public static final PackageRegistry INSTANCE = new PackageRegistry();

    private static final Map knownPackages = P_2.k(
            s_2.a("host.exp.exponent.experience.splashscreen.legacy.SplashScreenPackage", 11),
            s_2.a("expo.modules.updates.UpdatesPackage", 10)
    );

    private PackageRegistry() {
    }

    /**
     * Returns the number listed for a known package name. Null and unlisted names both give 0.
     */
    public final int versionOf(String packageName) {
        Integer v;
        return packageName != null && (v = (Integer) knownPackages.get(packageName)) != null ? v : 0;
    }
}
