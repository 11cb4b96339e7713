/*
 * Drives ModuleRegistry, PackageRegistry, InteropEvent, AnimationTimeline and a ProgressFuture
 * subclass in turn from one Robolectric test and prints each answer. Nothing is asserted; the
 * printed lines are the result. The nested StorageProvider and Download classes print from their
 * callbacks, and the future's listener runs on the calling thread. Callback lines therefore fall
 * between the lines of the calls that caused them.
 */
package example

import animation.AnimationTimeline
import app.modules.ModuleDescriptor
import app.modules.ModuleProvider
import app.owner.RegistryOwner
import app.registry.ModuleRegistry
import app.registry.PackageRegistry
import backend.AnimationInformation
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import future.Future
import future.FutureListener
import future.ProgressFuture
import interop.InteropEvent
import java.util.concurrent.Executor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Uses each library piece as a caller would and prints what comes back, one line per result.
 * Robolectric, because React Native's Event reads android.os.SystemClock.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryPiecesExample {
    interface Storage

    /**
     * Serves the Storage interface only, so the registry can find it by that class and not by
     * String.
     */
    class StorageProvider : ModuleProvider {
        override fun getInterfaces(): List<Class<*>> = listOf(Storage::class.java)
        override fun onCreate(registry: ModuleRegistry) = println("registry: onCreate(${registry.javaClass.simpleName})")
        override fun onDestroy() = println("registry: onDestroy()")
        override fun toString() = "StorageProvider"
    }

    /**
     * Opens ProgressFuture's progress and value setters to the test; onDiscard prints each value
     * the future lets go.
     */
    class Download : ProgressFuture() {
        override fun onDiscard(value: Any?) = println("future: onDiscard($value)")
        fun progress(p: Float) = setProgress(p)
        fun finish(value: Any, last: Boolean) = setValueAndExtras(value, last, mapOf("bytes" to 2048))
    }

    @Test
    fun run() {
        val registry = ModuleRegistry(listOf(StorageProvider()), listOf(object : ModuleDescriptor {
            override fun getName() = "Storage"
        }))
        registry.setOwner(object : RegistryOwner {})
        // Started twice, so the output shows whether onCreate runs again on a repeated start.
        registry.start()
        registry.start()
        println("registry: getModule(Storage) = ${registry.getModule(Storage::class.java)}")
        println("registry: getModule(String) = ${registry.getModule(String::class.java)}")
        registry.dispatchDestroy()

        val packages = PackageRegistry.INSTANCE
        // A known package, an unknown one and null, each printed as versionOf answers it.
        for (name in listOf("expo.modules.updates.UpdatesPackage", "expo.modules.other.OtherPackage", null)) {
            println("packages: versionOf($name) = ${packages.versionOf(name)}")
        }

        InteropEvent("topChange", JavaOnlyMap.of("value", "on"), 1, 7).dispatch(object : RCTEventEmitter {
            override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) =
                println("interop: receiveEvent(tag $targetTag, $eventName, $params)")
            override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
        })

        // Frames of 100 and 200 ms make one pass 300 ms long. So 0 and 150 ms fall in the first
        // pass's two frames, 450 ms in a second pass, and 600 ms where two passes end.
        val durations = intArrayOf(100, 200)
        val timeline = AnimationTimeline(object : AnimationInformation {
            override fun frameCount() = durations.size
            override fun frameDuration(index: Int) = durations[index]
            override fun repeatCount() = 2
        })
        for (time in listOf(0L, 150L, 450L, 600L)) {
            println("timeline: at $time ms frameIndexAt = ${timeline.frameIndexAt(time, 0)}, nextFrameStart = ${timeline.nextFrameStart(time)}")
        }

        val download = Download()
        download.addListener(object : FutureListener {
            override fun onSuccess(future: Future) = println("future: onSuccess value=${future.value} extras=${future.extras} done=${future.isDone}")
            override fun onFailure(future: Future) = println("future: onFailure ${future.failure}")
            override fun onCancelled(future: Future) = println("future: onCancelled")
            override fun onProgress(future: Future) = println("future: onProgress ${future.progress}")
        }, Executor { it.run() })
        download.progress(0.4f)
        // Sent after 0.4, so the answer shows whether progress may go down.
        println("future: setProgress(0.2) accepted = ${download.progress(0.2f)}")
        // Finishes first with last false and then with last true; the copy after that shows
        // whether a value is taken once a last one has come.
        download.finish("preview", false)
        download.finish("photo", true)
        println("future: late finish accepted = ${download.finish("copy", true)}")
        println("future: close() = ${download.close()}, hasValue = ${download.hasValue()}")
    }
}
