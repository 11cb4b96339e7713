package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

/**
 * Supplies the type of String.
 */
object StringArgTypeSupplierFifteen : a_2<n_2> {
  /**
   * This uses java.lang.String, and the object stores no result.
   */
  override fun invoke(): n_2 =
    B_2.j(String::class.java)
}
