/*
 * Returns the non-null Boolean KType, built by Reflection.typeOf per call.
 */
package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object BooleanArgTypeSupplier : () -> KType {
  override fun invoke(): KType =
    Reflection.typeOf(Boolean::class.java)
}
