package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierFour : () -> KType {
  /**
   * This passes java.lang.String, and no result is stored on this object.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
