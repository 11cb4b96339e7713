package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

object BooleanArgTypeSupplier : a_2<n_2> {
  /**
   * Boolean::class.java is the primitive boolean class, not java.lang.Boolean.
   */
  override fun invoke(): n_2 =
    B_2.j(Boolean::class.java)
}
