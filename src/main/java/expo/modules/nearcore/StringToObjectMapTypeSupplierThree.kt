package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

/**
 * Supplies the type of a map of String to Object.
 */
object StringToObjectMapTypeSupplierThree : () -> KType {
  /**
   * Map::class.java is java.util.Map, and the Object value is built with Reflection.nullableTypeOf, not Reflection.typeOf.
   */
  override fun invoke(): KType = Reflection.typeOf(
      Map::class.java,
      KTypeProjection.invariant(
          Reflection.typeOf(
              String::class.java
          )
      ),
      KTypeProjection.invariant(
          Reflection.nullableTypeOf(
              Object::class.java
          )
      )
  )
}
