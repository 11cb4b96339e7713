/*
 * Handles the module's reportScriptError call. NearCoreModule wraps it in nonNull, so null
 * arguments are refused before they reach here. The first argument is written through
 * CrashReporter as a "javascript" crash report, using the module's context.
 */
package expo.modules.nearcore

import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import app.near.CrashReporter

class JavascriptErrorReporter(
  private val definition: ModuleDefinitionBuilder,
  private val module: NearCoreModule
) : (Array<Any>) -> Any {
  /**
   * Only args[0] is read. Empty args or a non-String throws before runCatching starts.
   */
  fun reportJavascriptError(args: Array<Any>): Any {
    val detail = args[0] as String
    // This returns a Result rather than a value, and report-writing failures stay inside it.
    return runCatching<Unit> {
      CrashReporter.instance.writeCrashReport(module.context, "javascript", detail)
    }
  }

  override operator fun invoke(args: Array<Any>): Any {
    return reportJavascriptError(args)
  }
}
