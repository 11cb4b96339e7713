package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of Boolean.
 */
object BooleanArgTypeSupplierFive : () -> KType {
  /**
   * Boolean::class.java is primitive boolean, not the boxed java.lang.Boolean.
   */
  override fun invoke(): KType =
    Reflection.typeOf(Boolean::class.java)
}
