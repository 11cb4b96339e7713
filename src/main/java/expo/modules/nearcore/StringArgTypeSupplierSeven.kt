package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierSeven : () -> KType {
  /**
   * This uses java.lang.String, with no caching between invoke calls.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
