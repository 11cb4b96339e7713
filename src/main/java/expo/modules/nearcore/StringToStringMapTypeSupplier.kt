package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2
import l6.p_2

/**
 * Supplies the type of a map of String to String.
 */
object StringToStringMapTypeSupplier : a_2<n_2> {
  /**
   * Key and value both go through p_2.c.d(B_2.j(String)), and Map::class.java is java.util.Map.
   */
  override fun invoke(): n_2 = B_2.l(
      Map::class.java,
      p_2.c.d(
          B_2.j(
              String::class.java
          )
      ),
      p_2.c.d(
          B_2.j(
              String::class.java
          )
      )
  )
}
