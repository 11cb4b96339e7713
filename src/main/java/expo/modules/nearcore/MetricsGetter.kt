/*
 * Backs the module's getMetrics call and gives JavaScript the JSON text that Metrics builds;
 * NearCoreModule wraps it in nonNull.
 */
package expo.modules.nearcore

import app.near.Metrics

class MetricsGetter : (Array<Any>) -> Any {
  /**
   * Args are ignored, and Metrics.dumpJson output is returned without change.
   */
  fun getMetrics(args: Array<Any>): String = Metrics.dumpJson()

  override operator fun invoke(args: Array<Any>): Any {
    return getMetrics(args)
  }
}
