package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierSeventeen : () -> KType {
  /**
   * This passes java.lang.String, and the object is stateless across calls.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
