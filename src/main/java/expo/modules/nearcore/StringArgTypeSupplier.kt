package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

object StringArgTypeSupplier : a_2<n_2> {
  /**
   * String::class.java is java.lang.String, and B_2.j runs on every invoke.
   */
  override fun invoke(): n_2 =
    B_2.j(String::class.java)
}
