package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of Boolean.
 */
object BooleanArgTypeSupplierThree : () -> KType {
  /**
   * This uses the primitive boolean class, and the object keeps no state between calls.
   */
  override fun invoke(): KType =
    Reflection.typeOf(Boolean::class.java)
}
