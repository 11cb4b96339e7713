// Stand-in for the Expo modules runtime (expo-modules-core): the error a function call rejects with.
package expo.modules.kotlin.exception

/** An error that reaches JavaScript with a machine-readable [code]. */
open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause)
