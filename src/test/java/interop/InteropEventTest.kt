/*
 * Checks that InteropEvent, given a name, a map and two ints, dispatches to the emitter with the
 * second int as target tag, the same name and an equal map.
 */
package interop

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric: React Native's Event stamps each event with android.os.SystemClock's time. */
@RunWith(RobolectricTestRunner::class)
class InteropEventTest {
    @Test
    fun dispatchesTheNameAndMapGivenAtConstruction() {
        val data = JavaOnlyMap.of("x", 3)
        var received: Triple<Int, String, WritableMap?>? = null
        InteropEvent("topPress", data, 1, 42).dispatch(object : RCTEventEmitter {
            override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
                received = Triple(targetTag, eventName, params)
            }
            // Not expected in this test, so left empty.
            override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
        })
        assertEquals(Triple(42, "topPress", data), received)
    }
}
