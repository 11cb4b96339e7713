/*
 * ModuleRegistry indexes providers under each interface they list, starts them with start, ends
 * them with dispatchDestroy, and holds its owner only weakly. The recording Provider shows which
 * calls reached it and in what order.
 */
package app.registry

import app.modules.ModuleDescriptor
import app.modules.ModuleProvider
import app.owner.RegistryOwner
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ModuleRegistryTest {
    interface Camera
    interface Files

    /**
     * Records the registry passed to onCreate and a marker for onDestroy, in call order.
     */
    class Provider(private vararg val served: Class<*>) : ModuleProvider {
        val events = mutableListOf<Any>()
        override fun getInterfaces(): List<Class<*>> = served.toList()
        override fun onCreate(registry: ModuleRegistry) { events += registry }
        override fun onDestroy() { events += "destroy" }
    }

    @Test
    fun servesProvidersByEachInterfaceAndStartsThem() {
        val camera = Provider(Camera::class.java, Files::class.java)
        val named = object : ModuleDescriptor { override fun getName() = "Camera" }
        val registry = ModuleRegistry(listOf(camera), listOf(named))
        assertSame(camera, registry.getModule(Camera::class.java))
        assertSame(camera, registry.getModule(Files::class.java))
        // An interface that no provider lists gives null.
        assertNull(registry.getModule(String::class.java))
        registry.start()
        assertTrue(camera.events.isNotEmpty() && camera.events.all { it === registry })
    }

    @Test
    fun laterProviderWinsStartsOnceDestroysAndKeepsOwnerWeakly() {
        val replaced = Provider(Camera::class.java)
        val camera = Provider(Camera::class.java)
        // Both providers list Camera, and the later one in the list is the one served.
        val registry = ModuleRegistry(listOf(replaced, camera), emptyList())
        assertSame(camera, registry.getModule(Camera::class.java))
        registry.start()
        registry.start()
        registry.dispatchDestroy()
        // Two starts give a single onCreate, and the replaced provider is never started or
        // destroyed.
        assertEquals(listOf(registry, "destroy"), camera.events)
        assertTrue(replaced.events.isEmpty())

        // The owner is reachable only through this WeakReference, so it can be collected unless
        // the registry holds it strongly.
        val owner = WeakReference<RegistryOwner>(object : RegistryOwner {})
        registry.setOwner(owner.get())
        // Up to 50 rounds of garbage collection with 10 ms waits give the collector time, since
        // System.gc is only a request.
        for (i in 1..50) if (owner.get() != null) { System.gc(); Thread.sleep(10) }
        assertNull(owner.get())
    }
}
