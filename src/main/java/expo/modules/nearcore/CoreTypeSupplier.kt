package expo.modules.nearcore

import b5.s_2
import d6.a_2
import e6.B_2
import l6.n_2

object CoreTypeSupplier : a_2<n_2> {
  /**
   * This passes s_2's class directly, and B_2.j runs again on every invoke.
   */
  override fun invoke(): n_2 =
    B_2.j(s_2::class.java)
}
