package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of Double.
 */
object DoubleArgTypeSupplierTwo : () -> KType {
  /**
   * This uses the primitive double class, and Reflection.typeOf runs again on each invoke.
   */
  override fun invoke(): KType =
    Reflection.typeOf(Double::class.java)
}
