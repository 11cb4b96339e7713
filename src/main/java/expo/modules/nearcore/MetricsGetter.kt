package expo.modules.nearcore

import app.near.Metrics

class CurrentValueGetter : (Array<Any>) -> Any {
  /**
   * Args are ignored, and Metrics.dumpJson output is returned without change.
   */
  fun getCurrentValue(it: Array<Any>): String = Metrics.dumpJson()

  override operator fun invoke(args: Array<Any>): Any {
    return getCurrentValue(args)
  }
}
