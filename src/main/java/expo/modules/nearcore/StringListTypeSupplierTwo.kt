package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2
import l6.p_2

/**
 * Supplies the type of a list of String.
 */
object StringListTypeSupplierTwo : a_2<n_2> {
  /**
   * MutableList::class.java maps to java.util.List, with String elements wrapped through p_2.c.d.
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
