// Stand-in for Expo's module definition DSL, with the arities that the app's modules use.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val onDestroy: (() -> Unit)?,
  val functions: Map<String, (List<Any?>) -> Any?>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = HashSet<String>()
  private var onDestroy: (() -> Unit)? = null
  private val functions = HashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <P0, P1> Function(name: String, body: (P0, P1) -> Any?) {
    // In this stub arguments are cast unchecked, with none of the conversion that Expo applies to
    // JavaScript values.
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { args -> body(args[0] as Promise) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    functions[name] = { args -> body(args[0] as P0, args[1] as Promise) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as Promise) }
  }

  fun build() = ModuleDefinitionData(name, events, onDestroy, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
