package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the nullable type of String.
 */
object NullableStringArgTypeSupplier : () -> KType {
  /**
   * This is the same String class as the others, but built with Reflection.nullableTypeOf instead of Reflection.typeOf.
   */
  override fun invoke(): KType =
    Reflection.nullableTypeOf(String::class.java)
}
