/*
 * Carries a caller-named event and an optional data map for one view on one surface through the
 * event system, returning both unchanged from getEventName and getEventData.
 */
package interop

import com.facebook.react.bridge.WritableMap

import com.facebook.react.common.annotations.internal.LegacyArchitectureLogger
import com.facebook.react.uimanager.events.Event

class InteropEvent : Event<InteropEvent> {
  constructor(interopEventName: String, map: WritableMap?, surfaceId: Int, viewTag: Int) : super(surfaceId, viewTag) {
    this.interopEventName = interopEventName
    this.map = map
  }

  private val interopEventName: String
  private val map: WritableMap?

  override fun getEventName(): String {
    return interopEventName
  }

  override fun getEventData(): WritableMap? = map

  private companion object {
    init {
      // Runs once when the class is first initialized, before any instance is built.
      LegacyArchitectureLogger.assertLegacyArchitecture("InteropEvent")
    }
  }
}
