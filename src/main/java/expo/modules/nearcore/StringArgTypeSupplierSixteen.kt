package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierSixteen : () -> KType {
  /**
   * String::class.java is java.lang.String, and Reflection.typeOf runs on every call.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
