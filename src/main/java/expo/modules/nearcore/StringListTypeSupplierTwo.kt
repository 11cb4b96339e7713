package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

/**
 * Supplies the type of a list of String.
 */
object StringListTypeSupplierTwo : () -> KType {
  /**
   * MutableList::class.java maps to java.util.List, with String elements wrapped through KTypeProjection.invariant.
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
