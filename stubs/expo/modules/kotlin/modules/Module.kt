// Stand-in for Expo's module API: Expo's module core is source that Gradle builds, and it runs
// only on a device. It holds the members that the modules call, written from those calls; the
// host (com.facebook.react.ReactHost) runs what a definition declares.
package expo.modules.kotlin.modules

import android.content.Context

/** What a module sees of the app: its React context, and where its events go. */
class AppContext(
  val reactContext: Context?,
  internal val emit: (event: String, body: Map<String, Any?>) -> Unit,
)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Hands the body to the JS side's listeners of that event. */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(name, body)

  // Functions with arguments. Being extensions, they lose to ModuleDefinitionData's own Function
  // whenever a lambda takes no arguments. The JS side's arguments are cast to the declared types.
  inline fun <reified P0, R> ModuleDefinitionData.Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  inline fun <reified P0, reified P1, R> ModuleDefinitionData.Function(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionData().apply(block)

/** A module's name, events, functions and lifecycle blocks, as its definition declares them. */
class ModuleDefinitionData {
  var name = ""
  var events = emptySet<String>()
  @PublishedApi internal val functions = HashMap<String, (List<Any?>) -> Any?>()
  internal var onCreate: () -> Unit = {}
  internal var onDestroy: () -> Unit = {}
  internal val onStartObserving = HashMap<String, () -> Unit>()
  internal val onStopObserving = HashMap<String, () -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events = names.toSet()
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnStartObserving(event: String, body: () -> Unit) {
    onStartObserving[event] = body
  }

  fun OnStopObserving(event: String, body: () -> Unit) {
    onStopObserving[event] = body
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }
}
