package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierFourteen : () -> KType {
  /**
   * This passes java.lang.String, and each invoke makes its own Reflection.typeOf call.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
