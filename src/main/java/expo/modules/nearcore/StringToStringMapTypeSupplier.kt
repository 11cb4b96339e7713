package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

/**
 * Supplies the type of a map of String to String.
 */
object StringToStringMapTypeSupplier : () -> KType {
  /**
   * Key and value both go through KTypeProjection.invariant(Reflection.typeOf(String)), and Map::class.java is java.util.Map.
   */
  override fun invoke(): KType = Reflection.typeOf(
      Map::class.java,
      KTypeProjection.invariant(
          Reflection.typeOf(
              String::class.java
          )
      ),
      KTypeProjection.invariant(
          Reflection.typeOf(
              String::class.java
          )
      )
  )
}
