/*
 * Writes small MP4 files with TestVideos and checks what PoseModule's inspectVideo reports about
 * them. The first test checks frame timestamps, duration, rate, rotated size, creation time, ISO
 * 6709 location, and a nonce added afterwards by TakeStamp. The second checks that a missing file,
 * a text file and a sound-only movie all resolve with an error result instead of rejecting.
 * inspect() resolves synchronously and fails the test on reject.
 */
package expo.modules.pose

import expo.modules.interfaces.permissions.HostPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.nio.ByteBuffer
import org.jcodec.common.AudioFormat
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.muxer.MP4Muxer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InspectVideoTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun inspect(uri: String): JSONObject {
        val ctx = RuntimeEnvironment.getApplication()
        val module = PoseModule()
        module.appContext = AppContext(ctx, HostPermissions(ctx))
        var result: Any? = null
        module.definition().functions["inspectVideo"]!!.call(listOf(uri), object : Promise {
            override fun resolve(value: Any?) { result = value }
            override fun reject(code: String, message: String?, cause: Throwable?) { throw AssertionError(message, cause) }
        })
        return JSONObject(result as String)
    }

    @Test
    fun inspectsRotatedClipWithDateLocationAndNonce() {
        val file = tmp.newFile("take.mp4")
        // Each frame has its own green level, i × 20, so no two frames are identical.
        val frames = List(10) { i -> IntArray(64 * 48) { 0xFF000000.toInt() or (i * 20 shl 8) } }
        TestVideos.writeMp4(file, frames, 64, 48, 25, rotation = 90, createdMs = 1_700_000_000_000, iso6709 = "+48.8584+002.2945/")
        val j = inspect("file://" + file.path)
        assertTrue(j.getBoolean("ok"))
        val pts = j.getJSONArray("ptsMs")
        // At 25 fps the frames are 40 ms apart, so ten frames span 0 to 360 ms and last 400 ms.
        assertEquals((0 until 10).map { it * 40.0 }, (0 until pts.length()).map { pts.getDouble(it) })
        assertEquals(400.0, j.getDouble("durationMs"), 1e-9)
        assertEquals(25.0, j.getDouble("nominalFps"), 1e-9)
        // The 90° rotation swaps the stored 64×48 size, so the reported width is 48 and the height
        // is 64.
        assertEquals(48, j.getInt("widthPx"))
        assertEquals(64, j.getInt("heightPx"))
        // createdMs is reported as UTC ISO text with milliseconds.
        assertEquals("2023-11-14T22:13:20.000Z", j.getString("creationDateIso"))
        assertEquals("+48.8584+002.2945/", j.getString("locationIso6709"))
        assertTrue(j.isNull("appNonce"))

        TakeStamp.write(file, "nonce-7f3a")
        assertEquals("nonce-7f3a", inspect(file.path).getString("appNonce"))
    }

    @Test
    fun missingOrNonVideoFileIsAnErrorString() {
        assertFalse(inspect(tmp.root.path + "/none.mp4").getBoolean("ok"))
        val text = tmp.newFile("notes.mp4").apply { writeText("not a movie\n".repeat(50)) }
        assertFalse(inspect(text.path).getBoolean("ok"))
        // A movie with only a sound track.
        val sound = tmp.newFile("voice.mp4")
        NIOUtils.writableChannel(sound).use { ch ->
            val muxer = MP4Muxer.createMP4MuxerToChannel(ch)
            // 9600 bytes of mono 16-bit audio at 48 kHz is 4800 samples, or 100 ms of silence.
            muxer.addPCMAudioTrack(AudioFormat.MONO_48K_S16_LE).addSamples(ByteBuffer.allocate(9600))
            muxer.finish()
        }
        val j = inspect(sound.path)
        assertTrue(j.getString("error").contains("no video track"))
    }
}
