/*
 * Runs the pose module's functions under Robolectric and checks the results: availability,
 * tracking a synthetic walking figure in an MP4 written by TestVideos, rejection of a bad model
 * option, the RTMDet and RTMPose input tensors, and SimCC decoding back to image coordinates.
 * Every module call goes through call(), which reads the value the promise resolves with.
 */
package expo.modules.pose

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.interfaces.permissions.HostPermissions
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PoseTrackTest {
  @get:Rule val tmp = TemporaryFolder()

  /**
   * Builds a fresh PoseModule on each call and runs the named function from its definition. The
   * value is seen only if the promise resolves before call returns; otherwise null comes back. A
   * rejection fails the test.
   */
  private fun call(name: String, vararg args: Any?): Any? {
    val ctx = RuntimeEnvironment.getApplication()
    val module = PoseModule()
    module.appContext = AppContext(ctx, HostPermissions(ctx))
    var result: Any? = null
    module.definition().functions[name]!!.call(args.toList(), object : Promise {
      override fun resolve(value: Any?) { result = value }
      override fun reject(code: String, message: String?, cause: Throwable?) { throw AssertionError(message, cause) }
    })
    return result
  }

  @Test
  fun isAvailable() {
    assertEquals(true, call("isAvailable"))
  }

  /** A light figure walks right and dims; frames 150..750 ms at 5 fps, keypoints scoring 0.7 up. */
  @Test
  fun poseTrackFollowsTheFigure() {
    val file = tmp.newFile("walk.mp4")
    // Frame i is a grey bar 16 px wide and 60 px tall, with its left edge at column 20 + 10i and
    // its level at 255 − 15i, on a 0x101010 background. Multiplying the level by 0x010101 copies
    // it into all three channels.
    val frames = List(10) { i ->
      val light = 255 - 15 * i
      IntArray(160 * 120) { p ->
        val x = p % 160 - 10 * i
        if (x in 20 until 36 && p / 160 in 30 until 90) light * 0x010101 else 0x101010
      }
    }
    // At 10 fps, frame i has pts i·100 ms, so sampling at 5 fps between 150 and 750 ms picks
    // frames 2, 4 and 6.
    TestVideos.writeMp4(file, frames, 160, 120, 10)
    // org.json's parser accepts the unquoted keys and single quotes used here.
    val options = JSONObject("{maxFps:5,minScore:0.7,startMs:150,endMs:750,model:'rtmpose-t'}")
    val out = JSONObject(call("poseTrack", file.path, options) as String)
    assertEquals("rtmpose-t", out.getString("model"))
    val got = out.getJSONArray("frames")
    // 600 ms is analysed, but its figure (light 165) scores under 0.7.
    assertEquals(listOf(200.0, 400.0), List(got.length()) { got.getJSONObject(it).getDouble("ptsMs") })
    for (i in 0 until got.length()) {
      val nose = got.getJSONObject(i).getJSONArray("people").getJSONObject(0).getJSONArray("keypoints").getJSONObject(0)
      assertEquals("nose", nose.getString("name"))
      // The bar's centre column is 28 + 10i, so kept frames 2 and 4 give 48 and 68. By output
      // index that is 28 + 20(i + 1).
      assertEquals(28.0 + 20 * (i + 1), nose.getDouble("x"), 1.5)
      assertEquals(35.0, nose.getDouble("y"), 1.5)
    }
  }

  @Test
  fun poseTrackRejectsUnknownOrNonStringModel() {
    // Tests one unknown name and one non-string value. The path does not exist, yet the error must
    // still name the model, and the call must resolve with ok false rather than reject.
    for (model in listOf("rtmpose-x", 3)) {
      val out = JSONObject(call("poseTrack", "/nowhere.mp4", JSONObject().put("model", model)) as String)
      assertEquals(false, out.getBoolean("ok"))
      assertTrue(out.getString("error"), out.getString("error").contains("model"))
    }
  }

  /** RTMDet reads a BGR letterbox padded with 114 at the top left; RTMPose an RGB crop, black off the image. */
  @Test
  fun inputsKeepEachModelsChannelOrderAndGeometry() {
    val red = RgbImage(4, 2, IntArray(8) { 0xFF0000 })
    val det = RtmPreprocess.detectorInput(red)
    // A 4×2 image scales 80× into the 320 square and so fills rows 0..159. Index 0 is blue at (0,
    // 0), index 2·plane is red, and row 200 lies in the 114 padding.
    assertEquals(80f, det.scaleX)
    assertEquals(160f, det.resizedH)
    val plane = 320 * 320
    assertEquals(-103.53f / 57.375f, det.tensor[0], 1e-4f)
    assertEquals((255 - 123.675f) / 58.395f, det.tensor[2 * plane], 1e-4f)
    assertEquals((114 - 103.53f) / 57.375f, det.tensor[200 * 320], 1e-4f)
    // With centre (2, 1) and scale 3×4, the crop centre 128*192+96 lands on a red pixel, read
    // red-first. The crop's corner maps to (0.5, −1), which is above the image, so it reads black.
    val pose = RtmPreprocess.poseInput(red, RtmPreprocess.CenterScale(2f, 1f, 3f, 4f))
    assertEquals((255 - 123.675f) / 58.395f, pose[128 * 192 + 96], 1e-4f)
    assertEquals(-123.675f / 58.395f, pose[0], 1e-4f)
  }

  /** A bin is half a crop pixel; the crop (box padded 1.25, widened to 3:4) maps back to the image; score = lower peak. */
  @Test
  fun simccDecodesIntoTheImage() {
    // The box is 46.4 × 102.4, centred at (100, 200). Padding by 1.25 gives 58 × 128, and widening
    // to 3:4 gives 96 × 128. With 192 crop pixels over 96 image pixels, each bin is 0.25 px.
    val cs = RtmPreprocess.centerScale(PersonBox(76.8f, 148.8f, 123.2f, 251.2f, 1f))
    val x = FloatArray(2 * 384).also { it[192] = 0.9f; it[384] = 0.4f }
    val y = FloatArray(2 * 512).also { it[256] = 0.6f; it[512 + 511] = 0.8f }
    val k = RtmPreprocess.decodeSimcc(x, y, 2, cs)
    // Keypoint 0: x bin 192 and y bin 256 map to (100, 200), score min(0.9, 0.6). Keypoint 1: x
    // bin 0 maps to 100 − 48 = 52, y bin 511 maps to 136 + 127.75 = 263.75, score min(0.4, 0.8).
    for ((kp, want) in k.zip(listOf(floatArrayOf(100f, 200f, 0.6f), floatArrayOf(52f, 263.75f, 0.4f)))) {
      assertArrayEquals(want, floatArrayOf(kp.x, kp.y, kp.score), 1e-3f)
    }
  }
}
