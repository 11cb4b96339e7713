// Stand-in for the Expo modules runtime (expo-modules-core), which is not served for the JVM:
// what the host app gives a module, reduced to what NearCoreModule uses.
package expo.modules.kotlin

import android.content.Context

/**
 * The host's side of a module: its Android context and where its events go (on a phone, to the
 * JavaScript listeners).
 */
class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit,
)
