package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2
import l6.p_2

/**
 * Supplies the type of a map of String to Object.
 */
object StringToObjectMapTypeSupplier : a_2<n_2> {
  /**
   * The value uses B_2.e with java.lang.Object, while the key uses B_2.j with String.
   */
  override fun invoke(): n_2 = B_2.l(
      Map::class.java,
      p_2.c.d(
          B_2.j(
              String::class.java
          )
      ),
      p_2.c.d(
          B_2.e(
              Object::class.java
          )
      )
  )
}
