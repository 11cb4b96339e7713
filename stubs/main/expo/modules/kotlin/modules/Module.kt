// Stand-in for the Expo modules runtime (expo-modules-core), which is not served for the JVM: a
// module declares its name, events, lifecycle hooks and functions; the host calls them by name
// and the runtime converts each argument to its declared type, as the JavaScript bridge does.
package expo.modules.kotlin.modules

import app.registry.Promise
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import kotlin.reflect.KClass
import kotlin.reflect.KType

abstract class Module {
  /** Set by the host before it reads [definition]. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

/** One function: the type of each argument, and a body that takes the converted arguments. */
class FunctionDefinition(val argTypes: List<() -> KType>, val body: (Array<Any?>) -> Any?)

@Suppress("FunctionName")
class ModuleDefinitionBuilder(val module: Module) {
  private var name: String? = null
  private val events = mutableListOf<String>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private val functions = LinkedHashMap<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  // Function and AsyncFunction both register here, and call runs the body at once on the caller's
  // thread, whereas Expo runs an AsyncFunction off the JavaScript thread and answers it with a
  // promise.
  fun Function(name: String, argTypes: Array<() -> KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(argTypes.toList(), body)
  }

  /** An asynchronous function takes a [Promise] argument that it completes. */
  fun AsyncFunction(name: String, argTypes: Array<() -> KType>, body: (Array<Any?>) -> Any?) =
    Function(name, argTypes, body)

  fun build() = ModuleDefinitionData(name ?: module.javaClass.simpleName, events.toList(), onCreate, onDestroy, functions)
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val functions: Map<String, FunctionDefinition>,
) {
  /**
   * Calls [function] with the arguments as JavaScript passes them (numbers as Double, arrays as
   * lists, objects as maps). A Promise argument is not passed by JavaScript: [promise] fills it.
   * An error thrown by the body reaches the caller as a [CodedException].
   */
  fun call(function: String, args: List<Any?>, promise: Promise? = null): Any? {
    val definition = functions[function] ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "no function $function", null)
    val types = definition.argTypes.map { it() }
    val passed = types.count { it.classifier != Promise::class }
    if (args.size != passed) {
      throw CodedException("ERR_ARGUMENTS_COUNT", "$function takes $passed arguments, got ${args.size}", null)
    }
    val given = args.iterator()
    val converted = types.mapIndexed { index, type ->
      if (type.classifier == Promise::class) promise else convert(function, index, type, given.next())
    }
    return try {
      definition.body(converted.toTypedArray())
    } catch (e: CodedException) {
      throw e
    } catch (e: Throwable) {
      throw CodedException("ERR_UNEXPECTED", e.message ?: e.toString(), e)
    }
  }

  private fun convert(function: String, index: Int, type: KType, value: Any?): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_NULL_ARGUMENT", "argument $index of $function cannot be null", null)
    }
    // Only Int, Double, Long, Boolean, String, List and Map are converted; a value for any other
    // declared type reaches the body unchanged, without the record or enum conversion Expo
    // performs.
    val converted: Any? = when (type.classifier as KClass<*>) {
      Int::class -> (value as? Number)?.toInt()
      Double::class -> (value as? Number)?.toDouble()
      Long::class -> (value as? Number)?.toLong()
      Boolean::class -> value as? Boolean
      String::class -> value as? String
      List::class -> (value as? List<*>)?.map { convert(function, index, type.arguments[0].type!!, it) }
      Map::class -> (value as? Map<*, *>)?.entries?.associate { (key, item) ->
        convert(function, index, type.arguments[0].type!!, key) to convert(function, index, type.arguments[1].type!!, item)
      }
      else -> value
    }
    return converted ?: throw CodedException(
      "ERR_ARGUMENT_CAST",
      "argument $index of $function: cannot convert ${value.javaClass.simpleName} to $type",
      null,
    )
  }
}
