package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierThirteen : () -> KType {
  /**
   * String::class.java is java.lang.String, and nothing is cached here.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
