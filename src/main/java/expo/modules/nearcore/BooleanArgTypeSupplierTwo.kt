package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of Boolean.
 */
object BooleanArgTypeSupplierTwo : () -> KType {
  /**
   * Boolean::class.java resolves to primitive boolean, and nothing is cached between calls.
   */
  override fun invoke(): KType =
    Reflection.typeOf(Boolean::class.java)
}
