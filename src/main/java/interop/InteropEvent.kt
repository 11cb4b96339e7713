package interop

import com.facebook.react.bridge.WritableMap

import e3.d_2

class InteropEvent : d_2 {
  constructor(interopEventName: String, map: WritableMap?, surfaceId: Int, viewTag: Int) : super(surfaceId, viewTag) {
    this.interopEventName = interopEventName
    this.map = map
  }

  private val interopEventName: String
  private val map: WritableMap?

  override fun j(): String {
    // Reports the name given at construction, so one class serves any event name.
    return interopEventName
  }

  override fun i(): WritableMap? = map

  private companion object {
    init {
      s2.b_2.b("InteropEvent", null, 2, null)
    }
  }
}
