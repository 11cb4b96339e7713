package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierNine : () -> KType {
  /**
   * This passes java.lang.String, and every call builds its value through Reflection.typeOf.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
