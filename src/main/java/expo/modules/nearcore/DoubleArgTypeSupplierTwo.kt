package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

/**
 * Supplies the type of Double.
 */
object DoubleArgTypeSupplierTwo : a_2<n_2> {
  /**
   * This uses the primitive double class, and B_2.j runs again on each invoke.
   */
  override fun invoke(): n_2 =
    B_2.j(Double::class.java)
}
