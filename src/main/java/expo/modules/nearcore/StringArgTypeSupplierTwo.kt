package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

object StringArgTypeSupplierTwo : a_2<n_2> {
  /**
   * This passes java.lang.String, and the object holds no state, so each call stands alone.
   */
  override fun invoke(): n_2 =
    B_2.j(String::class.java)
}
