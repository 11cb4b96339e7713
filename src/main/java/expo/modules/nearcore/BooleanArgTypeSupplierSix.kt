package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of Boolean.
 */
object BooleanArgTypeSupplierSix : () -> KType {
  /**
   * This uses the primitive boolean class, and each invoke calls Reflection.typeOf afresh.
   */
  override fun invoke(): KType =
    Reflection.typeOf(Boolean::class.java)
}
