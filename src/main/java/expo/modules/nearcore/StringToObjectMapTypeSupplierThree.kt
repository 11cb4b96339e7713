package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2
import l6.p_2

/**
 * Supplies the type of a map of String to Object.
 */
object StringToObjectMapTypeSupplierThree : a_2<n_2> {
  /**
   * Map::class.java is java.util.Map, and the Object value is built with B_2.e, not B_2.j.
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
