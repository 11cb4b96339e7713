package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierFifteen : () -> KType {
  /**
   * This uses java.lang.String, and the object stores no result.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
