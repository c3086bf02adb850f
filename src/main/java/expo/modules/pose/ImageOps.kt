/*
 * Turns packed RGB pixels into either a downsized 8-bit gray image or a resized RGB image, both
 * through the same float-plane resampler. grayCrop computes integer luma per pixel, caps the width
 * while keeping the aspect ratio, resamples, then rounds and clamps back to bytes. resizeRgb
 * splits the pixels into three channel planes, resamples each one alone and repacks them.
 * resizePlane asks taps for one tap table per axis, and the two passes then read those tables.
 * Nothing is shared between calls.
 */
package expo.modules.pose

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Separable two-pass resampler (area averaging when shrinking, bilinear when
 * enlarging) plus integer luma, on packed RGB images.
 *
 * The kernel computation ([taps]) is done once per axis; the weighted sums then
 * run row-wise into a temporary plane and column-wise into the output.
 */
object ImageOps {
    /**
     * data holds one byte per pixel in row-major order, width * height long, as grayCrop builds
     * it.
     */
    class Gray(val width: Int, val height: Int, val data: ByteArray)

    /**
     * For output index j, weights[j][k] multiplies source index start[j] + k, for k below
     * count[j].
     */
    class Taps(
        val start: IntArray,
        val count: IntArray,
        val weights: Array<FloatArray>,
    )

    fun resizePlane(
        src: FloatArray, w: Int, h: Int, outW: Int, outH: Int,
    ): FloatArray {
        require(src.size == w * h) { "plane is ${src.size}, expected ${w * h}" }
        /**
         * A copy, so the caller may change the result without touching src.
         */
        if (outW == w && outH == h) return src.copyOf()
        val colTaps = taps(w, outW)
        val rowTaps = taps(h, outH)
        /**
         * The horizontal pass fills tmp, which already has outW columns but still has the source's
         * h rows.
         */
        val tmp = FloatArray(outW * h)
        for (y in 0 until h) {
            val rowBase = y * w
            val outBase = y * outW
            for (x in 0 until outW) {
                val s = colTaps.start[x]
                val wt = colTaps.weights[x]
                val c = colTaps.count[x]
                var acc = 0f
                for (k in 0 until c) acc += wt[k] * src[rowBase + s + k]
                tmp[outBase + x] = acc
            }
        }
        val out = FloatArray(outW * outH)
        for (y in 0 until outH) {
            val s = rowTaps.start[y]
            val wt = rowTaps.weights[y]
            val outBase = y * outW
            // out starts at zero and each source row of tmp adds in with its weight, so the
            // innermost loop walks memory in order.
            for (k in 0 until rowTaps.count[y]) {
                val factor = wt[k]
                val srcBase = (s + k) * outW
                for (x in 0 until outW) {
                    out[outBase + x] += tmp[srcBase + x] * factor
                }
            }
        }
        return out
    }

    /** BT.601 luma, integer-exact. */
    fun luma(rgb: Int): Int {
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        // The weights add up to 256, so shr 8 divides by 256 and the +128 rounds to nearest: pure
        // white gives (255*256+128) shr 8 = 255.
        return (r * 77 + g * 150 + b * 29 + 128) shr 8
    }

    /**
     * Only ever shrinks. For example 1000x750 capped at 640 gives round(750*640/1000) = 480;
     * max(1, …) keeps very wide images at least one row tall.
     */
    fun cappedSize(w: Int, h: Int, maxWidth: Int): IntArray = if (w <= maxWidth) {
        intArrayOf(w, h)
    } else {
        intArrayOf(
            maxWidth, max(1, Math.round(h.toDouble() * maxWidth / w).toInt())
        )
    }

    fun grayCrop(img: RgbImage, maxWidth: Int): Gray {
        require(maxWidth >= 1) { "maxWidth must be at least 1" }
        val n = img.width * img.height
        val luma = FloatArray(n) { luma(img.pixels[it]).toFloat() }
        val target = cappedSize(img.width, img.height, maxWidth)
        val resized = resizePlane(
            luma, img.width, img.height, target[0], target[1],
        )
        val data = ByteArray(resized.size) {
            // Clamping absorbs float drift past 0..255; toByte stores 128..255 as negative signed
            // bytes.
            Math.round(resized[it]).coerceIn(0, 255).toByte()
        }
        return Gray(target[0], target[1], data)
    }

    /** Resize one packed RGB buffer through three matching planes. */
    fun resizeRgb(img: RgbImage, outW: Int, outH: Int): RgbImage {
        // Returns the same instance here, unlike resizePlane, which copies.
        if (outW == img.width && outH == img.height) return img
        val n = img.width * img.height
        val planes = Array(3) { FloatArray(n) }
        for (i in 0 until n) {
            val rgb = img.pixels[i]
            planes[0][i] = ((rgb shr 16) and 0xFF).toFloat()
            planes[1][i] = ((rgb shr 8) and 0xFF).toFloat()
            planes[2][i] = (rgb and 0xFF).toFloat()
        }
        val r = resizePlane(planes[0], img.width, img.height, outW, outH)
        val g = resizePlane(planes[1], img.width, img.height, outW, outH)
        val b = resizePlane(planes[2], img.width, img.height, outW, outH)
        val pixels = IntArray(outW * outH)
        for (i in pixels.indices) {
            val rr = Math.round(r[i]).coerceIn(0, 255)
            val gg = Math.round(g[i]).coerceIn(0, 255)
            val bb = Math.round(b[i]).coerceIn(0, 255)
            // The alpha byte is not carried over, so every output pixel has a zero top byte.
            pixels[i] = (rr shl 16) or (gg shl 8) or bb
        }
        return RgbImage(outW, outH, pixels)
    }

    fun taps(src: Int, dst: Int): Taps {
        require(src > 0 && dst > 0) { "bad resample $src -> $dst" }
        val start = IntArray(dst)
        val count = IntArray(dst)
        val weights = Array(dst) { FloatArray(0) }
        // Area averaging: output j covers [j*scale, (j+1)*scale), and each weight is the overlap
        // divided by scale. For src=5 and dst=2 the scale is 2.5, and j=0 gets weights 0.4, 0.4,
        // 0.2 over pixels 0..2.
        if (dst < src) {
            val scale = src.toDouble() / dst
            for (j in 0 until dst) {
                val lo = j * scale
                val hi = (j + 1) * scale
                val s = floor(lo).toInt()
                val e = minOf(src, ceil(hi).toInt())
                val wt = FloatArray(e - s)
                for (i in s until e) {
                    wt[i - s] =
                        ((minOf(hi, i.toDouble() + 1.0) - maxOf(lo, i.toDouble())) / scale).toFloat()
                }
                start[j] = s
                count[j] = e - s
                weights[j] = wt
            }
        } else {
            for (j in 0 until dst) {
                // Maps pixel centres and clamps at the edges. For src=2 and dst=4, j=0 gives
                // -0.25, clamped to 0; j=1 gives 0.25, so weights 0.75 and 0.25.
                val source = ((j + 0.5) * src / dst - 0.5).coerceIn(
                    0.0,
                    (src - 1).toDouble(),
                )
                val s = floor(source).toInt()
                val e = minOf(s + 1, src - 1)
                val f = (source - s).toFloat()
                start[j] = s
                // Uses one tap at the last pixel or at an exact hit; equal sizes always land here
                // with weight 1.
                if (e == s || f == 0f) {
                    count[j] = 1
                    weights[j] = floatArrayOf(1f)
                } else {
                    count[j] = 2
                    weights[j] = floatArrayOf(1f - f, f)
                }
            }
        }
        return Taps(start, count, weights)
    }
}
