package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierEleven : () -> KType {
  /**
   * String::class.java is java.lang.String, and Reflection.typeOf is invoked fresh each time.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
