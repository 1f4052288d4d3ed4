// Stand-in for Expo's Module. Beside what a module calls (appContext, sendEvent, definition), it
// lets a caller do what JavaScript does: call a function by its name, listen to the module's
// events and destroy the module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import java.util.concurrent.CopyOnWriteArrayList

abstract class Module {
  val appContext = AppContext()

  val definitionData: ModuleDefinitionData by lazy { definition() }

  private val listeners = CopyOnWriteArrayList<(String, Map<String, Any?>) -> Unit>()

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event that the module declares in Events to every listener. */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    if (name in definitionData.events) listeners.forEach { it(name, body) }
  }

  fun addListener(listener: (name: String, body: Map<String, Any?>) -> Unit) {
    listeners.add(listener)
  }

  /** Calls a Function or AsyncFunction; an AsyncFunction takes a Promise as its last argument. */
  fun call(name: String, vararg args: Any?): Any? =
    definitionData.functions.getValue(name)(args.toList())

  fun destroy() {
    definitionData.onDestroy?.invoke()
  }
}
