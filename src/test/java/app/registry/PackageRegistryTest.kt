/*
 * versionOf returns the number listed for a package class name, and 0 both for null and for a name
 * not in the list.
 */
package app.registry

import org.junit.Assert.assertEquals
import org.junit.Test

class PackageRegistryTest {
    @Test
    fun versionOfGivesListedNumbersAndZeroForNullOrUnknown() {
        val registry = PackageRegistry.INSTANCE
        assertEquals(11, registry.versionOf("host.exp.exponent.experience.splashscreen.legacy.SplashScreenPackage"))
        assertEquals(10, registry.versionOf("expo.modules.updates.UpdatesPackage"))
        assertEquals(0, registry.versionOf(null))
        // An unlisted class in the same package family as a listed one still gives 0.
        assertEquals(0, registry.versionOf("expo.modules.other.OtherPackage"))
    }
}
