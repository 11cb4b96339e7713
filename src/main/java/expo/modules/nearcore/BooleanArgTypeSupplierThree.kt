package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

/**
 * Supplies the type of Boolean.
 */
object BooleanArgTypeSupplierThree : a_2<n_2> {
  /**
   * This uses the primitive boolean class, and the object keeps no state between calls.
   */
  override fun invoke(): n_2 =
    B_2.j(Boolean::class.java)
}
