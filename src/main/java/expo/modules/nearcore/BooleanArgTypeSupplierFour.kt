package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of Boolean.
 */
object BooleanArgTypeSupplierFour : () -> KType {
  /**
   * This uses the primitive boolean class, and Reflection.typeOf is called again on every invoke.
   */
  override fun invoke(): KType =
    Reflection.typeOf(Boolean::class.java)
}
