package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

object DoubleArgTypeSupplier : a_2<n_2> {
  /**
   * Double::class.java is the primitive double class, not java.lang.Double.
   */
  override fun invoke(): n_2 =
    B_2.j(Double::class.java)
}
