package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

/**
 * Supplies the type of a map of String to Object.
 */
object StringToObjectMapTypeSupplierTwo : () -> KType {
  /**
   * The key goes through Reflection.typeOf(String), and the Object value goes through Reflection.nullableTypeOf instead.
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
