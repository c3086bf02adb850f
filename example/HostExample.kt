/*
 * The start: a small Expo host run under Robolectric. It creates the four modules, reads a script
 * of steps, calls module functions by name with JSON arguments, mounts PoseCameraView and sets its
 * props, answers for the user and the device, and prints every result and event.
 *
 *   mvn -q test -Dtest=HostExample -Dscript=example/sample.script
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.FakeCameraScene
import android.view.View
import android.widget.FrameLayout
import expo.modules.aruco.ArucoModule
import expo.modules.interfaces.permissions.HostPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.naaplocation.NaapLocationModule
import expo.modules.pose.PoseModule
import expo.modules.video.player.VideoPlayer
import expo.modules.video.records.AudioTrack
import expo.modules.videocrypto.VideoCryptoModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit
import naap.host.keystore.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val app = activity.application
  private var userGrants = true
  private val appContext = AppContext(
    activity,
    HostPermissions(activity) { asked ->
      if (userGrants) shadowOf(app).grantPermissions(*asked) else shadowOf(app).denyPermissions(*asked)
    },
    activity,
  ) { _, name, payload ->
    (payload as? Map<*, *>)?.get("path")?.let { lastPath = "$it" }
    println("event $name ${JSONObject.wrap(payload)}")
  }
  private val modules: Map<String, ModuleDefinitionData> =
    listOf(ArucoModule(), NaapLocationModule(), VideoCryptoModule(), PoseModule()).associate { m: Module ->
      m.appContext = appContext
      m.definition().let { it.name to it }
    }
  private var view: View? = null
  private var pending = 0

  /** The path of the last take, for `$path` in a later step. */
  private var lastPath = ""

  /** The player the video-player module would hand its callbacks. */
  private val player = VideoPlayer("info", "option", "state", "status", AudioTrack())

  init {
    AndroidKeyStoreProvider.install()
  }

  @Test
  fun run() {
    val script = File(System.getProperty("script") ?: "example/sample.script")
    for (raw in script.readLines()) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      val (op, rest) = line.replace("\$path", lastPath).split(Regex("\\s+"), limit = 2).plus("")
      step(op, rest)
    }
    // Calls still waiting get up to two simulated minutes to settle.
    var waited = 0
    while (pending > 0 && waited < 130_000) {
      pass(100)
      waited += 100
    }
  }

  /** [rest] splits into words; with `call`, `callback` and `prop` the last word takes the rest of the line (JSON). */
  private fun step(op: String, rest: String) {
    val a = rest.split(Regex("\\s+"), limit = if (op == "call") 3 else if (op == "callback" || op == "prop") 2 else 0)
    when (op) {
      "call" -> call(a[0], a[1], JSONArray(a.getOrElse(2) { "[]" }))
      "answer" -> userGrants = a[0] == "grant"
      "grant" -> shadowOf(app).grantPermissions(*a.toTypedArray())
      "deny" -> shadowOf(app).denyPermissions(*a.toTypedArray())
      "provider" -> shadowOf(locationManager()).setProviderEnabled(a[0], a[1] == "on")
      "fix" -> fix(a[0], a[1].toDouble(), a.drop(2))
      "wait" -> pass(a[0].toLong())
      "mount" -> mount()
      "prop" -> modules.getValue("PoseModule").view!!.setProp(view!!, a[0], JSONArray("[${a[1]}]").get(0))
      "unmount" -> view?.let {
        modules.getValue("PoseModule").view!!.destroy(it)
        (it.parent as FrameLayout).removeView(it)
      }
      "camera" -> FakeCameraScene.image = if (a[0] == "dark") null else BitmapFactory.decodeFile(a[0])
      "screenshot" -> screenshot(File(a[0]))
      "callback" -> callback(a[0], JSONArray(a.getOrElse(1) { "[]" }))
      else -> println("unknown step $op")
    }
  }

  /** Starts a call; its result prints once its promise settles, while later steps run. */
  private fun call(module: String, function: String, args: JSONArray) {
    val fn = modules[module]?.functions?.get(function) ?: return println("no function $module.$function")
    pending++
    fn.call((0 until args.length()).map { args.get(it) }, object : Promise {
      override fun resolve(value: Any?) = settle("$module.$function -> $value")

      override fun reject(code: String, message: String?, cause: Throwable?) =
        settle("$module.$function rejected $code: $message")
    })
  }

  private fun settle(text: String) {
    pending--
    println(text)
  }

  /** Lets [ms] pass on the main looper's clock and in real time, for the background threads. */
  private fun pass(ms: Long) {
    var left = ms
    while (left > 0) {
      val step = minOf(left, 50)
      shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
      Thread.sleep(step)
      left -= step
    }
  }

  /**
   * `callback <Name> [args]`: invokes a video-player callback as the player module would;
   * "player" stands for the player and "0.5f" for a Float.
   */
  @Suppress("UNCHECKED_CAST")
  private fun callback(name: String, json: JSONArray) {
    val args = Array<Any?>(json.length()) { i ->
      when (val v = json.get(i)) {
        "player" -> player
        is String -> v.removeSuffix("f").toFloatOrNull()?.takeIf { v.endsWith("f") } ?: v
        else -> v
      }
    }
    val type = Class.forName("expo.modules.video.$name").kotlin
    val fn = type.objectInstance ?: type.java.getDeclaredConstructor().newInstance()
    val result = runCatching { if (fn is Function0<*>) fn() else (fn as (Array<Any?>) -> Any?)(args) }
    println("$name -> " + result.fold({ "$it" }, { "failed ${it.javaClass.simpleName}: ${it.message}" }))
  }

  private fun locationManager() = activity.getSystemService(LocationManager::class.java)

  /** `fix <provider> <lat> <lon> <accuracyM> [ageMs]`: the device reports a location fix. */
  private fun fix(provider: String, lat: Double, rest: List<String>) {
    val ageMs = rest.getOrNull(2)?.toLong() ?: 0L
    val location = Location(provider).apply {
      latitude = lat
      longitude = rest[0].toDouble()
      accuracy = rest[1].toFloat()
      time = System.currentTimeMillis() - ageMs
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
    }
    shadowOf(locationManager()).simulateLocation(location)
  }

  private fun mount() {
    val v = modules.getValue("PoseModule").view!!.create(activity, appContext)
    activity.setContentView(FrameLayout(activity).apply { addView(v, FrameLayout.LayoutParams(360, 640)) })
    shadowOf(Looper.getMainLooper()).idle()
    view = v
  }

  private fun screenshot(file: File) {
    val v = view ?: return
    val bitmap = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    v.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("saved ${file.path}")
  }
}
