package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierFive : () -> KType {
  /**
   * String::class.java is java.lang.String, and this object stores nothing.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
