/*
 * Tests PoseModule's readGrayCrop and recognizeText on JPEG files written to the cache directory.
 * call() runs a function synchronously and returns the raw resolved string, so tests can compare
 * exact JSON text. rotatedPhoto() stores a landscape frame tagged with EXIF orientation 90.
 * readGrayCrop must therefore crop in upright coordinates. The text test switches the default
 * locale to German to check number formatting. Bad arguments and missing files are expected to
 * resolve with ok false and an error message instead of rejecting.
 */
package expo.modules.pose

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.ExifInterface
import expo.modules.interfaces.permissions.HostPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Base64
import java.util.Locale

/** readGrayCrop and recognizeText on JPEG files made here, with real pixels (native graphics). */
@RunWith(RobolectricTestRunner::class)
class PhotoJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun call(name: String, vararg args: Any?): String {
        val module = PoseModule()
        module.appContext = AppContext(ctx, HostPermissions(ctx))
        var result: Any? = null
        module.definition().functions[name]!!.call(args.toList(), object : Promise {
            override fun resolve(value: Any?) { result = value }
            override fun reject(code: String, message: String?, cause: Throwable?) = throw AssertionError(message, cause)
        })
        return result as String
    }

    /**
     * Fractions of the upright image; for example, y 0.25 with height 0.5 on the 80 px tall
     * upright photo selects rows 20 to 60.
     */
    private fun region(x: Double, y: Double, width: Double, height: Double) =
        JSONObject().put("x", x).put("y", y).put("width", width).put("height", height)

    private fun jpeg(bitmap: Bitmap, name: String): File {
        val file = File(ctx.cacheDir, name)
        // Quality 100 keeps JPEG loss small enough for the ±40 pixel tolerance used below.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }

    /** An 80x40 raw frame, white only in its top-left quarter, tagged "rotate 90° clockwise". */
    private fun rotatedPhoto(): File {
        val raw = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)
        raw.eraseColor(Color.BLACK)
        // A 40×20 white rectangle in the top-left of the 80×40 frame, one quarter of it.
        Canvas(raw).drawRect(0f, 0f, 40f, 20f, Paint().apply { color = Color.WHITE })
        val file = jpeg(raw, "rotated.jpg")
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return file
    }

    @Test
    fun readGrayCropReturnsTheUprightCrop() {
        // Upright the photo is 40x80 with the white quarter at the top right; rows 20-60 hold its
        // lower half (white right, black left) over black, scaled to 20 wide.
        val out = JSONObject(call("readGrayCrop", rotatedPhoto().path, region(0.0, 0.25, 1.0, 0.5), 20))
        // The 40×40 crop is scaled to the maximum width of 20, giving 20×20 and 400 gray bytes.
        assertEquals(20, out.getInt("width"))
        assertEquals(20, out.getInt("height"))
        val gray = Base64.getDecoder().decode(out.getString("dataBase64"))
        assertEquals(400, gray.size)
        for (y in 0 until 20) for (x in 0 until 20) {
            // Upright, the white area falls in the crop's top-right quarter: x from 10 and y below
            // 10.
            val expected = if (x >= 10 && y < 10) 255 else 0
            // Bytes are masked to 0–255; the 40-level tolerance absorbs JPEG and scaling blur at
            // the edges.
            assertEquals("pixel $x,$y", expected.toDouble(), (gray[y * 20 + x].toInt() and 0xFF).toDouble(), 40.0)
        }
    }

    @Test
    fun recognizeTextReadsAPrintedWord() {
        val photo = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = 96f; isAntiAlias = true; typeface = Typeface.SANS_SERIF }
        Canvas(photo).drawText("Hello", 100f, 190f, paint)
        val file = jpeg(photo, "word.jpg")
        // The confidence is written with a dot whatever the device locale.
        val before = Locale.getDefault()
        // The German locale writes decimals with a comma, so locale-dependent formatting would
        // break the regex below.
        Locale.setDefault(Locale.GERMANY)
        // finally restores the locale even if the call throws, so later tests are unaffected.
        val raw = try { call("recognizeText", file.path, region(0.1, 0.2, 0.8, 0.6)) } finally { Locale.setDefault(before) }
        val out = JSONObject(raw)
        assertEquals("Hello", out.getString("text"))
        // Requires a dot after 0, then one to four digits, then the next key or the closing brace.
        assertTrue(raw, Regex("\"confidence\":0\\.\\d{1,4}[,}]").containsMatchIn(raw))
        assertTrue(raw, out.getDouble("confidence") > 0.5)
    }

    @Test
    fun badArgumentsAndMissingFilesComeBackAsErrorStrings() {
        val photo = rotatedPhoto().path
        // A maxWidth of 0 is refused with the allowed range named, before any crop is tried.
        assertEquals(
            "{\"ok\":false,\"error\":\"maxWidth must be 1-4096, got 0\"}",
            call("readGrayCrop", photo, region(0.0, 0.0, 1.0, 1.0), 0),
        )
        // x 1.5 starts past the right edge, so the crop lies outside the image.
        assertEquals(
            "{\"ok\":false,\"error\":\"IllegalArgumentException: crop lies outside the image\"}",
            call("readGrayCrop", photo, region(1.5, 0.0, 0.5, 1.0), 20),
        )
        val missing = File(ctx.cacheDir, "missing.jpg").path
        val out = JSONObject(call("recognizeText", missing, region(0.0, 0.0, 1.0, 1.0)))
        assertEquals(false, out.getBoolean("ok"))
        // The error for a missing file names the exception class and the full path.
        assertEquals("IllegalArgumentException: No file at $missing", out.getString("error"))
    }
}
