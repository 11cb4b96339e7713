package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierEight : a_2<n_2> {
  /**
   * String::class.java here is java.lang.String, and the object is stateless.
   */
  override fun invoke(): n_2 =
    B_2.j(String::class.java)
}
