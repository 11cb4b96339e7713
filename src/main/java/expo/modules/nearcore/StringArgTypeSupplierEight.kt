package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierEight : () -> KType {
  /**
   * String::class.java here is java.lang.String, and the object is stateless.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
