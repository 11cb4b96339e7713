package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierThree : () -> KType {
  /**
   * String::class.java here is java.lang.String, rebuilt through Reflection.typeOf on each call.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
