package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringArgTypeSupplier : () -> KType {
  /**
   * String::class.java is java.lang.String, and Reflection.typeOf runs on every invoke.
   */
  override fun invoke(): KType =
    Reflection.typeOf(String::class.java)
}
