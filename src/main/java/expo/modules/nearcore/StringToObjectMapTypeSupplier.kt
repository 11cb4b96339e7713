package expo.modules.nearcore

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

/**
 * Supplies the type of a map of String to Object.
 */
object StringToObjectMapTypeSupplier : () -> KType {
  /**
   * The value uses Reflection.nullableTypeOf with java.lang.Object, while the key uses Reflection.typeOf with String.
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
