package expo.modules.nearcore

import d6.a_2
import e6.B_2
import l6.n_2

/**
 * Supplies the nullable type of String.
 */
object NullableStringArgTypeSupplier : a_2<n_2> {
  /**
   * This is the same String class as the others, but built with B_2.e instead of B_2.j.
   */
  override fun invoke(): n_2 =
    B_2.e(String::class.java)
}
