/*
 * Returns the non-null String KType, built by Reflection.typeOf per call.
 */
package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringArgTypeSupplierTwo : () -> KType {
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
