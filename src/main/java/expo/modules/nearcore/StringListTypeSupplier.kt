package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2
import l6.p_2

/**
 * Supplies the type of a list of String.
 */
object StringListTypeSupplier : a_2<n_2> {
  /**
   * MutableList::class.java is java.util.List, and the element goes through
   * p_2.c.d(B_2.j(String)).
   */
  override fun invoke(): n_2 =
    B_2.k(
      MutableList::class.java,
      p_2.c.d(
        B_2.j(
          String::class.java
        )
      )
    )
}
