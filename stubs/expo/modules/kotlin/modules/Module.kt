/*
 * Stand-in for the Expo runtime's module DSL: a module names itself and its functions and views;
 * the host calls a function by name with JavaScript-like values (org.json's), converted to the
 * parameter types here, and settles its promise with what the body returns.
 */
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Each function the host calls, including one made with Function, runs through
 * FunctionDefinition.call and is settled on a Promise; Expo's Function, unlike this, is
 * synchronous and returns its value to JavaScript directly.
 */
abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val view: ViewDefinition<*>?
)

/** A function the host may call: [call] converts the arguments and settles the promise. */
class FunctionDefinition(private val types: List<KType>, private val body: (Array<Any?>, Promise) -> Unit) {
  fun call(args: List<Any?>, promise: Promise) {
    val values = types.mapIndexed { i, t -> if (t.classifier == Promise::class) promise else convert(args.getOrNull(i), t) }
    try {
      body(values.toTypedArray(), promise)
    } catch (t: Throwable) {
      promise.reject("ERR_FUNCTION", t.message, t)
    }
  }
}

class ViewDefinition<T : View>(
  val create: (Context, AppContext) -> T,
  val events: List<String>,
  val props: Map<String, Pair<KType, (T, Any?) -> Unit>>,
  val onDestroy: (T) -> Unit
) {
  @Suppress("UNCHECKED_CAST")
  fun setProp(view: View, name: String, value: Any?) {
    val (type, setter) = props[name] ?: throw IllegalArgumentException("no prop $name")
    setter(view as T, convert(value, type))
  }

  @Suppress("UNCHECKED_CAST")
  fun destroy(view: View) = onDestroy(view as T)
}

/** JavaScript values to the Kotlin types a function or prop declares. */
fun convert(value: Any?, type: KType): Any? {
  if (value == null || value == JSONObject.NULL) {
    if (!type.isMarkedNullable) throw IllegalArgumentException("null for non-null $type")
    return null
  }
  return when (type.classifier) {
    Double::class -> (value as Number).toDouble()
    Float::class -> (value as Number).toFloat()
    Int::class -> (value as Number).also { require(it.toDouble() % 1.0 == 0.0) { "$it is not an Int" } }.toInt()
    Long::class -> (value as Number).toLong()
    String::class -> value as String
    Boolean::class -> value as Boolean
    Map::class -> (value as JSONObject).let { o -> o.keys().asSequence().associateWith { plain(o.get(it)) } }
    List::class -> plain(value as JSONArray)
    else -> value
  }
}

private fun plain(v: Any?): Any? = when (v) {
  JSONObject.NULL -> null
  is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
  is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
  else -> v
}

class ModuleDefinitionBuilder {
  var name = ""
  val functions = LinkedHashMap<String, FunctionDefinition>()
  var view: ViewDefinition<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun define(name: String, types: List<KType>, async: Boolean, body: (Array<Any?>) -> Any?) {
    val takesPromise = async && types.lastOrNull()?.classifier == Promise::class
    functions[name] = FunctionDefinition(types) { args, promise ->
      val result = body(args)
      if (!takesPromise) promise.resolve(result)
    }
  }

  inline fun <reified R> Function(name: String, noinline body: () -> R) =
    define(name, emptyList(), false) { body() }

  inline fun <reified R> AsyncFunction(name: String, noinline body: () -> R) =
    define(name, emptyList(), true) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, noinline body: (P0) -> R) =
    define(name, listOf(typeOf<P0>()), true) { a -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    define(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2) -> R
  ) = define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2)
  }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    val b = ViewDefinitionBuilder<T>().apply(block)
    val ctor = viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
    view = ViewDefinition({ c, a -> ctor.newInstance(c, a) }, b.events, b.props, b.onDestroy)
  }
}

class ViewDefinitionBuilder<T : View> {
  val events = ArrayList<String>()
  val props = LinkedHashMap<String, Pair<KType, (T, Any?) -> Unit>>()
  var onDestroy: (T) -> Unit = {}

  fun Events(vararg names: String) {
    events += names
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline setter: (T, P) -> Unit) {
    props[name] = typeOf<P>() to { view, value -> setter(view, value as P) }
  }

  fun OnViewDestroys(body: (T) -> Unit) {
    onDestroy = body
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
  val b = ModuleDefinitionBuilder().apply(block)
  return ModuleDefinitionData(b.name, b.functions, b.view)
}
