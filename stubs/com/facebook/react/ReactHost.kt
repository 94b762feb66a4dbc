// Stand-in for React Native's ReactHost: React Native runs only on a device. It does for the app's
// Expo modules what the JS runtime does: it creates them, calls their functions, adds and removes
// event listeners and hands events to them.
package com.facebook.react

import android.content.Context
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class ReactHost(
  private val context: Context,
  private val moduleClasses: List<Class<out Module>>,
) {
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val listeners = HashMap<Pair<String, String>, MutableList<(Map<String, Any?>) -> Unit>>()

  /** Creates each module once, with the context as its React context, and runs its OnCreate. */
  fun start() {
    if (modules.isNotEmpty()) return
    for (moduleClass in moduleClasses) {
      val module = moduleClass.getDeclaredConstructor().newInstance()
      val definition = module.definition()
      module.appContext = AppContext(context) { event, body -> emit(definition, event, body) }
      modules[definition.name] = module to definition
      definition.onCreate()
    }
  }

  fun module(name: String): Module? = modules[name]?.first

  /** Calls a module's function by name, as the JS side does, and returns its result. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val body = definition(module).functions[function]
      ?: throw IllegalArgumentException("$module has no function $function")
    return body(args.toList())
  }

  /** The first listener of an event runs the module's OnStartObserving for it. */
  fun addListener(module: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    val definition = definition(module)
    require(event in definition.events) { "$module sends no event $event" }
    val list = listeners.getOrPut(module to event) { ArrayList() }
    list += listener
    if (list.size == 1) definition.onStartObserving[event]?.invoke()
  }

  /** The last listener of an event to go runs the module's OnStopObserving for it. */
  fun removeListener(module: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    val list = listeners[module to event] ?: return
    if (list.remove(listener) && list.isEmpty()) definition(module).onStopObserving[event]?.invoke()
  }

  /** Runs each module's OnDestroy and drops the modules and listeners. */
  fun destroy() {
    modules.values.forEach { (_, definition) -> definition.onDestroy() }
    modules.clear()
    listeners.clear()
  }

  private fun definition(module: String): ModuleDefinitionData =
    modules[module]?.second ?: throw IllegalArgumentException("No module $module")

  private fun emit(definition: ModuleDefinitionData, event: String, body: Map<String, Any?>) {
    listeners[definition.name to event]?.toList()?.forEach { it(body) }
  }
}
