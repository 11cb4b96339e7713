package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierSix : a_2<n_2> {
  /**
   * This passes java.lang.String, and B_2.j runs each time invoke is called.
   */
  override fun invoke(): n_2 =
    B_2.j(String::class.java)
}
