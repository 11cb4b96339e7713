/*
 * Returns the current Metrics snapshot as a string, ignoring the call's arguments.
 */
package expo.modules.nearcore

import app.near.Metrics

class SessionInfoGetter : (Array<Any>) -> Any {
  fun getSessionInfo(args: Array<Any>): Any = Metrics.snapshot().toString()

  override operator fun invoke(args: Array<Any>): Any {
    return getSessionInfo(args)
  }
}
