package expo.modules.nearcore

import n5.d_2
import app.near.CrashReporter

class JavascriptEvalFunction(
  private val definition: d_2,
  private val module: NearCoreModule
) : (Array<Any>) -> Any {
  /**
   * Only args[0] is read. Empty args or a non-String throws before runCatching starts.
   */
  fun evaluateScript(args: Array<Any>): Any {
    val script = args[0] as String
    // This returns a Result rather than a script value, and report-writing failures stay inside
    // it.
    return runCatching<Unit> {
      CrashReporter.writeCrashReport(module.context, "javascript", script)
    }
  }

  override operator fun invoke(args: Array<Any>): Any {
    return evaluateScript(args)
  }
}
