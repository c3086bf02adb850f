/*
 * Mounts PoseModule's view in a Robolectric activity, with FakeCameraScene as the camera image,
 * and drives it through its view definition as the host does. The AppContext callback records
 * every event name and payload in events, and the tests wait on those counts. pass() advances the
 * main looper in 50 ms steps with short real sleeps, so background executors also make progress.
 * Recorded takes are checked by running inspectVideo on the reported path. mount() must run before
 * prop, scene timing or destroy, since it sets activity, definition and view.
 */
package expo.modules.pose

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.FakeCameraScene
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import expo.modules.interfaces.permissions.HostPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ViewDefinition
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** PoseCameraView mounted as the host mounts it, on the stand-in camera. */
@RunWith(RobolectricTestRunner::class)
class PoseCameraViewTest {
    /**
     * Events can be appended by the callback while count and last iterate; a copy-on-write list
     * lets them iterate a snapshot without ConcurrentModificationException.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Map<*, *>>>()
    private lateinit var activity: Activity
    private lateinit var definition: ViewDefinition<*>
    private lateinit var view: View

    private fun mount(cameraGranted: Boolean = true, beforeAttach: () -> Unit = {}) {
        // The grant is made before the activity and view exist, so the view finds it when it
        // attaches.
        if (cameraGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each event is stored as its name with the payload cast to a Map; a non-Map payload fails
        // the cast.
        val appContext = AppContext(activity, HostPermissions(activity), activity) { _, name, payload ->
            events += name to payload as Map<*, *>
        }
        definition = PoseModule().definition().view!!
        view = definition.create(activity, appContext)
        // Props set here reach the view after creation but before it is attached to the activity.
        beforeAttach()
        activity.setContentView(view, ViewGroup.LayoutParams(360, 640))
    }

    private fun prop(name: String, value: Any?) = definition.setProp(view, name, value)

    /** Lets up to [ms] of main-looper time pass in small steps, giving the executors real time too. */
    private fun pass(ms: Long, until: () -> Boolean = { false }) {
        // idleFor advances uptimeMillis by 50 ms per step, so the deadline is looper time.
        // pass(20_000) takes at most 400 steps, about 2 s of real sleep.
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun count(name: String) = events.count { it.first == name }

    /**
     * Throws if no event of that name has arrived yet.
     */
    private fun last(name: String) = events.last { it.first == name }.second

    /** A 720×1280 scene: [ground] everywhere, [paint] sets pixels on top. */
    private fun scene(ground: Int, paint: (IntArray) -> Unit = {}) {
        // Pixels are row-major, so the pixel at (x, y) is index y × 720 + x.
        val pixels = IntArray(720 * 1280) { ground }.also(paint)
        FakeCameraScene.image = Bitmap.createBitmap(pixels, 720, 1280, Bitmap.Config.ARGB_8888)
    }

    private fun inspect(path: String): JSONObject {
        var result: Any? = null
        val module = PoseModule().also { it.appContext = AppContext(activity, HostPermissions(activity)) }
        module.definition().functions["inspectVideo"]!!.call(listOf(path), object : Promise {
            override fun resolve(value: Any?) { result = value }
            override fun reject(code: String, message: String?, cause: Throwable?) { result = message }
        })
        return JSONObject(result as String)
    }

    private fun take(ms: Long): Map<*, *> {
        // Counting first means an earlier take's finish event cannot satisfy the wait below.
        val before = count("onRecordingFinished")
        prop("recording", true)
        pass(ms)
        prop("recording", false)
        pass(10_000) { count("onRecordingFinished") > before }
        return last("onRecordingFinished")
    }

    @Test
    fun liveSkeletonFollowsTheFigureAndPausesWhileInactive() {
        mount()
        // A light figure on a dark ground.
        scene(0xFF181818.toInt()) { p -> for (y in 300 until 1000) for (x in 300 until 420) p[y * 720 + x] = -1 }
        pass(20_000) { events.any { it.first == "onPose" && it.second["detected"] == true } }
        val pose = events.first { it.first == "onPose" && it.second["detected"] == true }.second
        assertEquals(true, pose["hasBox"])
        // Joints arrive as a JSON string; at least four must be present.
        assertTrue(JSONArray(pose["joints"] as String).length() >= 4)

        prop("active", false)
        // The 300 ms lets any frame already in flight report before the baseline count is taken.
        pass(300)
        val paused = count("onPose")
        pass(2000)
        // No pose event may arrive during 2 s inactive.
        assertEquals(paused, count("onPose"))
        prop("active", true)
        // The wait ends as soon as pose events resume after reactivation.
        pass(20_000) { count("onPose") > paused }
        assertTrue(count("onPose") > paused)
        definition.destroy(view)
    }

    @Test
    fun recordingReportsAStampedTakeWithItsLocation() {
        mount()
        scene(0xFF406080.toInt())
        prop("videoHeight", 720)
        prop("locationIso6709", "+37.7749-122.4194/")
        pass(500)
        val done = take(300)
        // An empty error string marks a successful take.
        assertEquals("", done["error"])
        assertEquals("off", done["stabilization"])
        assertTrue((done["stoppedAtMs"] as Double) >= (done["startedAtMs"] as Double))
        val info = inspect(done["path"] as String)
        assertEquals(done["nonce"], info.getString("appNonce"))
        assertEquals("+37.7749-122.4194/", info.getString("locationIso6709"))
        // A 300 ms take must hold at least five frames.
        assertTrue(info.getJSONArray("ptsMs").length() >= 5)
        definition.destroy(view)
    }

    @Test
    fun videoHeightChangedDuringATakeAppliesToTheNextTake() {
        mount()
        scene(0xFF406080.toInt())
        prop("videoHeight", 720)
        pass(500)
        prop("recording", true)
        pass(100)
        prop("videoHeight", 1080)
        pass(100)
        prop("recording", false)
        pass(10_000) { count("onRecordingFinished") == 1 }
        // videoHeight 720 yields a stored height of 1280, so the change to 1080 made mid-take did
        // not reach the first take.
        assertEquals(1280, inspect(last("onRecordingFinished")["path"] as String).getInt("heightPx"))
        pass(500)
        // The second take uses 1080, giving 1920.
        assertEquals(1920, inspect(take(100)["path"] as String).getInt("heightPx"))
        definition.destroy(view)
    }

    @Test
    fun askingAgainBeforeTheStoppedTakeFinalizesRecordsTheNextTake() {
        mount()
        prop("videoHeight", 720)
        scene(0xFF406080.toInt())
        pass(500)
        prop("recording", true)
        pass(300)
        prop("recording", false)
        // Stopping and asking again in the same step starts the next take before the first has
        // finalized.
        prop("recording", true)
        pass(10_000) { count("onRecordingFinished") == 1 }
        pass(300)
        prop("recording", false)
        pass(10_000) { count("onRecordingFinished") == 2 }
        val done = events.filter { it.first == "onRecordingFinished" }.map { it.second }
        assertEquals(listOf("", ""), done.map { it["error"] })
        // Each take writes its own file.
        assertNotEquals(done[0]["path"], done[1]["path"])
        assertTrue(inspect(done[1]["path"] as String).getJSONArray("ptsMs").length() >= 5)
        definition.destroy(view)
    }

    @Test
    fun unmountingDuringATakeReportsNothingAndRemovesItsFile() {
        mount()
        scene(0xFF406080.toInt())
        prop("videoHeight", 720)
        pass(500)
        prop("recording", true)
        pass(300)
        // The take's file exists in the cache directory while recording.
        val files = activity.cacheDir.listFiles()!!.filter { it.name.endsWith(".mp4") }
        assertEquals(1, files.size)
        definition.destroy(view)
        pass(1000)
        assertEquals(0, count("onRecordingFinished"))
        // Destroying the view mid-take sends no finish event and deletes the partial file.
        assertFalse(files[0].exists())
    }

    @Test
    fun markerScanReportsNaapQrCodes() {
        mount()
        val qr = QRCodeWriter().encode("NAAP:7", BarcodeFormat.QR_CODE, 300, 300)
        // A 300×300 QR code, black on white, placed at x 210 and y 500.
        scene(-1) { p -> for (y in 0 until 300) for (x in 0 until 300) if (qr.get(x, y)) p[(y + 500) * 720 + x + 210] = 0xFF000000.toInt() }
        prop("markerScan", true)
        pass(5000) { count("onMarkers") > 0 }
        // Ids arrive as a JSON array string.
        assertEquals("[7]", last("onMarkers")["ids"])
        definition.destroy(view)
    }

    @Test
    fun guideProfilesFollowTheSceneLightAndDark() {
        mount()
        // Light left half, dark right half; the line runs across both.
        scene(0xFF202020.toInt()) { p -> for (i in p.indices) if (i % 720 < 360) p[i] = 0xFFE0E0E0.toInt() }
        prop("guideLines", "[[0.25,0.5,0.75,0.5]]")
        pass(5000) { count("onGuideProfile") > 0 }
        val profile = JSONArray(last("onGuideProfile")["profiles"] as String).getJSONArray(0)
        // Samples on the line: K = 32 along it, M = 25 across, the middle one on it.
        assertTrue(profile.getInt(12) > 200)
        assertTrue(profile.getInt(31 * 25 + 12) < 50)
        definition.destroy(view)
    }

    @Test
    fun withoutCameraPermissionNothingBindsAndATakeFails() {
        // A take asked for before the view is attached fails too, as does one asked for after.
        mount(cameraGranted = false) { prop("recording", true) }
        // The take asked for before attach has already failed with a finish event.
        assertEquals(1, count("onRecordingFinished"))
        scene(-1)
        prop("guideLines", "[[0.25,0.5,0.75,0.5]]")
        pass(2000)
        // Without a bound camera no guide profile or pose events arrive.
        assertEquals(0, count("onGuideProfile") + count("onPose"))
        prop("recording", false)
        // Turning recording off and on again makes a fresh request, which fails the same way.
        prop("recording", true)
        pass(100)
        assertEquals(2, count("onRecordingFinished"))
        val done = last("onRecordingFinished")
        assertNotEquals("", done["error"])
        // A failed take reports no file path.
        assertEquals("", done["path"])
        definition.destroy(view)
    }
}
