/*
 * Gives the argument type the module declares for runSelfTest, where the host passes a Promise as
 * the only argument.
 */
package expo.modules.nearcore

import app.registry.Promise
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object PromiseTypeSupplier : () -> KType {
  /**
   * This passes Promise's class directly, and Reflection.typeOf runs again on every invoke.
   */
  override fun invoke(): KType =
    Reflection.typeOf(Promise::class.java)
}
