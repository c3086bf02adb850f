/*
 * Builds a three-frame MP4 holding two QR codes with NAAP texts and one ArUco marker. It runs the
 * module's detectMarkers function as the host would, then checks ids, corner positions and
 * per-frame samples. detect() gives the module an AppContext and calls the function with a
 * maxFrames option and a Promise whose reject fails the test. It then parses the resolved JSON
 * string. A missing file must still resolve, with ok false.
 */
package expo.modules.aruco

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import expo.modules.interfaces.permissions.HostPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.pose.TestVideos
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DetectMarkersTest {
  @get:Rule val tmp = TemporaryFolder()

  private fun detect(path: String, maxFrames: Int): JSONObject {
    val ctx = RuntimeEnvironment.getApplication()
    val module = ArucoModule()
    module.appContext = AppContext(ctx, HostPermissions(ctx))
    var result: Any? = null
    // The result is read right after call returns, so the function must resolve by then; otherwise
    // result is null and the cast fails.
    module.definition().functions["detectMarkers"]!!.call(listOf(path, JSONObject(mapOf("maxFrames" to maxFrames))), object : Promise {
      override fun resolve(value: Any?) { result = value }
      override fun reject(code: String, message: String?, cause: Throwable?) { throw AssertionError(message, cause) }
    })
    return JSONObject(result as String)
  }

  @Test
  fun findsQrAndArucoMarkersInFirstFramesOfMp4() {
    val w = 400
    val h = 160
    val frame = IntArray(w * h) { -1 }
    fun cell(x: Int, y: Int, size: Int) {
      for (dy in 0 until size) for (dx in 0 until size) frame[(y + dy) * w + x + dx] = 0xFF000000.toInt()
    }
    // NAAP:5 and NAAP:8 at 4 px per module (symbols at x 16 and 136, y 36, 84 px wide); ArUco id 3
    // (DICT_4X4_50 bits 0x9946) at (280, 32) with 16 px cells.
    for ((n, text) in listOf("NAAP:5", "NAAP:8").withIndex()) {
      // Size 0 leaves the matrix at the writer's own size, margin included, so the symbol's first
      // dark module lands 16 px in: at x 16 or 136 and y 36.
      val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
      for (y in 0 until bits.height) for (x in 0 until bits.width) if (bits[x, y]) cell(n * 120 + x * 4, 20 + y * 4, 4)
    }
    for (cy in 0 until 6) for (cx in 0 until 6) {
      val inner = cx in 1..4 && cy in 1..4
      // The frame starts white (-1), so only border cells and inner cells with a 0 bit are painted
      // black.
      if (!inner || (0x9946 shr (15 - (cy - 1) * 4 - (cx - 1))) and 1 == 0) cell(280 + cx * 16, 32 + cy * 16, 16)
    }
    val file = tmp.newFile("markers.mp4")
    // At 10 frames per second the three frames sit at 0, 100 and 200 ms.
    TestVideos.writeMp4(file, List(3) { frame }, w, h, 10)

    val j = detect("file://" + file.path, 2)
    val topLeft = mapOf(3 to (280.0 to 32.0), 5 to (16.0 to 36.0), 8 to (136.0 to 36.0))
    // 96 px is 6 cells of 16 px; 84 px is the QR width at 4 px per module.
    val side = mapOf(3 to 96.0, 5 to 84.0, 8 to 84.0)
    val markers = j.getJSONArray("markers")
    // Markers come back ordered by id, with the QR ids taken from the number after NAAP:.
    assertEquals(listOf(3, 5, 8), (0 until markers.length()).map { markers.getJSONObject(it).getInt("id") })
    for (i in 0 until markers.length()) {
      val m = markers.getJSONObject(i)
      val (x, y) = topLeft[m.getInt("id")]!!
      val s = side[m.getInt("id")]!!
      val corners = m.getJSONArray("corners")
      for ((k, c) in listOf(x to y, x + s to y, x + s to y + s, x to y + s).withIndex()) {
        assertEquals(c.first, corners.getJSONObject(k).getDouble("x"), 2.0)
        assertEquals(c.second, corners.getJSONObject(k).getDouble("y"), 2.0)
      }
    }
    // One sample per id and analysed frame: maxFrames 2 of 3 frames, at 0 and 100 ms.
    val samples = j.getJSONArray("samples")
    val seen = (0 until samples.length()).map { samples.getJSONObject(it).let { s -> s.getInt("id") to s.getDouble("ptsMs") } }
    // sortedBy is stable, so within each id the samples must already come in time order, 0 ms
    // before 100 ms.
    assertEquals(listOf(3, 5, 8).flatMap { id -> listOf(id to 0.0, id to 100.0) }, seen.sortedBy { it.first })

    // A missing file resolves with ok false rather than rejecting the promise.
    assertFalse(detect(tmp.root.path + "/none.mp4", 2).getBoolean("ok"))
  }
}
