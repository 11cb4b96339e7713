package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

object IntArgTypeSupplier : a_2<n_2> {
  /**
   * Int::class.java is the primitive int class, not java.lang.Integer.
   */
  override fun invoke(): n_2 =
    B_2.j(Int::class.java)
}
