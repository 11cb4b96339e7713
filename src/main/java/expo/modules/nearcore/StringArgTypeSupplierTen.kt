package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierTen : () -> KType {
  /**
   * This uses java.lang.String, and the result is never stored on this object.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
