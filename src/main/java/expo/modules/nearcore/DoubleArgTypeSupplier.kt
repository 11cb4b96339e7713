/*
 * Returns the non-null Double KType, built by Reflection.typeOf per call.
 */
package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object DoubleArgTypeSupplier : () -> KType {
  override fun invoke(): KType =
    Reflection.typeOf(Double::class.java)
}
