package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

/**
 * Supplies the type of a list of String.
 */
object StringListTypeSupplier : () -> KType {
  /**
   * MutableList::class.java is java.util.List, and the element goes through
   * KTypeProjection.invariant(Reflection.typeOf(String)).
   */
  override fun invoke(): KType =
    Reflection.typeOf(
      MutableList::class.java,
      KTypeProjection.invariant(
        Reflection.typeOf(
          String::class.java
        )
      )
    )
}
