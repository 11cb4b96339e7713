package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

/**
 * Supplies the type of a map of String to String.
 */
object StringToStringMapTypeSupplierTwo : () -> KType {
  /**
   * Both key and value are java.lang.String, each wrapped through KTypeProjection.invariant(Reflection.typeOf(...)).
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
