package expo.modules.pose

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.media.ExifInterface
import android.os.Build
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Reads a still image from a file and crops it, decoding only what the crop needs.
 *
 * `BitmapRegionDecoder` decodes only the requested region (in the *raw* frame); when it cannot
 * open the file, the whole image is decoded at a sample size and the crop is cut from that.
 * The crop is mapped from upright to raw coordinates through [ExifOrientation], and only the
 * decoded region is turned upright.
 */
object PhotoReader {

    /** Decode-size ceiling, in pixels, for the sample-size plan and the full-decode fallback. */
    private const val MAX_DECODE_PIXELS = 4_000_000L

    private fun decodeOptions(sample: Int) = BitmapFactory.Options().apply {
        inSampleSize = sample
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }

    private fun decodeRegion(path: String, rect: PixelRect, sample: Int): Bitmap? {
        val decoder = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                BitmapRegionDecoder.newInstance(path)
            } else {
                @Suppress("DEPRECATION")
                BitmapRegionDecoder.newInstance(path, false)
            }
        } catch (e: Exception) {
            // A format the region decoder refuses; the caller falls back to a full decode.
            return null
        }
        if (decoder == null) return null

        return try {
            // The region is in the raw, unrotated frame. Rect's right and bottom are exclusive.
            decoder.decodeRegion(Rect(rect.left, rect.top, rect.right, rect.bottom), decodeOptions(sample))
        } catch (e: Exception) {
            null
        } finally {
            // Runs whether the region decode succeeds, returns null or throws.
            decoder.recycle()
        }
    }

    /**
     * Fallback for images [BitmapRegionDecoder] will not open: full decode, then cut the crop
     * from the decoded bitmap. The sample size is doubled until the full decode fits under
     * [MAX_DECODE_PIXELS].
     */
    private fun decodeViaFullImage(
        path: String,
        rect: PixelRect,
        rawW: Int,
        rawH: Int,
        sample: Int,
    ): Bitmap {
        var s = sample
        // Each side is divided before multiplying, in Long, so large images cannot overflow Int.
        // Example: 8000×6000 at sample 1 is 48M pixels. Sample 2 gives 12M, and sample 4 gives 3M,
        // where the loop stops.
        while (rawW / s.toLong() * (rawH / s.toLong()) > MAX_DECODE_PIXELS) {
            s *= 2
        }
        val bitmap = BitmapFactory.decodeFile(path, decodeOptions(s))
            ?: throw IllegalArgumentException("Could not decode image: $path")
        val cropped = try {
            // The raw rectangle scaled to whatever the decoder actually produced.
            val sx = bitmap.width.toDouble() / rawW
            val sy = bitmap.height.toDouble() / rawH
            // Coercion keeps the crop inside the bitmap and at least one pixel wide and high.
            val l = floor(rect.left * sx).toInt().coerceIn(0, bitmap.width - 1)
            val t = floor(rect.top * sy).toInt().coerceIn(0, bitmap.height - 1)
            val r = ceil(rect.right * sx).toInt().coerceIn(l + 1, bitmap.width)
            val b = ceil(rect.bottom * sy).toInt().coerceIn(t + 1, bitmap.height)

            Bitmap.createBitmap(bitmap, l, t, r - l, b - t)
        } catch (e: Throwable) {
            // Frees the full bitmap when cropping fails, then rethrows.
            bitmap.recycle()
            throw e
        }
        // createBitmap may hand back the source itself; only a separate full bitmap is freed.
        if (cropped !== bitmap) bitmap.recycle()
        return cropped
    }

    /** A missing or unreadable tag is upright, not an error. */
    private fun readOrientation(path: String): Int =
        try { ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        catch (e: Exception) { ExifInterface.ORIENTATION_NORMAL }

    /**
     * Decodes the [crop] of the image at [path], given in upright image coordinates, sampled
     * down only as far as [minOutW] x [minOutH] upright pixels allow, and returns it upright as
     * RGB with the alpha channel cleared.
     */
    fun readUpright(path: String, crop: NormRect, minOutW: Int, minOutH: Int): RgbImage {
        val file = File(path)
        require(file.isFile) { "No file at $path" }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decode: no pixel memory is allocated. For an undecodable file the sizes stay
        // non-positive, and the next check fails.
        BitmapFactory.decodeFile(path, bounds)
        val rawW = bounds.outWidth
        val rawH = bounds.outHeight
        require(rawW > 0 && rawH > 0) { "Not a decodable image: $path" }

        val orientation = readOrientation(path)
        // Both decoders work in the raw frame, so the upright crop is mapped there first.
        val rect = ExifOrientation.rawRect(orientation, crop, rawW, rawH)
        // A quarter turn swaps width and height, so the size checked against the minimum output
        // is the upright one.
        val swapped = ExifOrientation.swapsAxes(orientation)
        val needW = if (swapped) rect.height else rect.width
        val needH = if (swapped) rect.width else rect.height
        val sample = DecodePlan.sampleSize(needW, needH, minOutW, minOutH, MAX_DECODE_PIXELS)

        // A null region decode falls back to a full decode, which throws if that also fails.
        val raw = decodeRegion(path, rect, sample)
            ?: decodeViaFullImage(path, rect, rawW, rawH, sample)

        return try {
            val w = raw.width
            val h = raw.height
            val argb = IntArray(w * h)
            raw.getPixels(argb, 0, w, 0, 0, w, h)
            // Drop alpha, keeping RGB only.
            for (i in argb.indices) argb[i] = argb[i] and 0x00FFFFFF
            // Rotation runs after cropping, so only the decoded region is turned upright.
            ExifOrientation.toUpright(argb, w, h, orientation)
        } finally {
            // The pixels were already copied into argb, so the bitmap is freed whether conversion
            // succeeds or throws.
            raw.recycle()
        }
    }
}
