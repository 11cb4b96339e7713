/*
 * Returns the non-null Int KType, built by Reflection.typeOf per call.
 */
package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object IntArgTypeSupplier : () -> KType {
  override fun invoke(): KType =
    Reflection.typeOf(Int::class.java)
}
