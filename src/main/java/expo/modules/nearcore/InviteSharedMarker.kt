/*
 * Counts an invite share in Metrics and returns true, ignoring its arguments.
 */
package expo.modules.nearcore

import app.near.Metrics

class InviteSharedMarker : (Array<Any>) -> Any {
  fun markInviteShared(args: Array<Any>): Any {
    Metrics.increment("invite_shared")
    return true
  }

  override operator fun invoke(args: Array<Any>): Any {
    return markInviteShared(args)
  }
}
