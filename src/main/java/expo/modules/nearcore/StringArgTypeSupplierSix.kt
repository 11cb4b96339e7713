package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierSix : () -> KType {
  /**
   * This passes java.lang.String, and Reflection.typeOf runs each time invoke is called.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
