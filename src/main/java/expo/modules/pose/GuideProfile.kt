package expo.modules.pose

import kotlin.math.max
import kotlin.math.min

/**
 * A guide line as an edge profile. The sample spans a STRIP around the line — M samples across
 * × K along — each a 3×3 BT.601 luma average.
 */
internal object GuideProfile {
  /** Samples along the line (profile x). */
  const val K = 32
  /** Samples across the line (profile y). */
  const val M = 25
  /** Degenerate lines below this length (px) sample as "unavailable". */
  const val MIN_LENGTH_PX = 2.0
  /** Orthogonal sample step as a fraction of the frame's shorter side (scale-invariant). */
  private const val STRIP_FRACTION = 0.0025
  // BT.601 luma weights.
  private const val R_LUMA = 0.299
  private const val G_LUMA = 0.587
  private const val B_LUMA = 0.114

  // One numeric component of a segment.
  private val NUM = "-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?"
  private val LINE = Regex("\\[\\s*($NUM)\\s*,\\s*($NUM)\\s*,\\s*($NUM)\\s*,\\s*($NUM)\\s*]")
  /**
   * The whole text must match this, so the findAll below sees only complete segments. An empty
   * array matches and parses to no lines.
   */
  private val WHOLE = Regex("\\[\\s*(?:" + LINE.pattern + "(?:\\s*,\\s*" + LINE.pattern + ")*)?\\s*]")

  /**
   * Parse a guide-lines value: a JSON array of segments, each exactly four finite numbers.
   * null decodes as EMPTY, and malformed or non-finite values decode as EMPTY too.
   */
  fun parse(json: String?): List<GuideLine> {
    val text = json?.trim() ?: return emptyList()
    if (text.isEmpty() || !WHOLE.matches(text)) return emptyList()
    return try {
      val lines = LINE.findAll(text).map { match ->
        val g = match.groupValues.drop(1).map { it.toDouble() }
        GuideLine(g[0], g[1], g[2], g[3])
      }.toList()
      // A huge exponent parses to Infinity — reject any non-finite component.
      if (lines.any { listOf(it.x0, it.y0, it.x1, it.y1).any { v -> !v.isFinite() } }) emptyList() else lines
    } catch (_: Exception) {
      emptyList()
    }
  }

  /**
   * Serialize line profiles as a JSON array of per-line integer arrays.
   */
  fun profilesJson(profiles: List<IntArray>): String =
    profiles.joinToString(separator = ",", prefix = "[", postfix = "]") { profile ->
      profile.joinToString(separator = ",", prefix = "[", postfix = "]")
    }

  /**
   * Sample the strip around [line]. Returns K*M luma values (0..255) in profile (row-major)
   * order; a sample falling outside the frame is -1. Invalid frames and lines shorter than
   * [MIN_LENGTH_PX] return all -1.
   */
  fun sample(
    pixels: IntArray,
    width: Int,
    height: Int,
    line: GuideLine,
    step: Int,
    k: Int = K,
    m: Int = M,
  ): IntArray {
    val profile = IntArray(k * m) { -1 } // -1 = outside the frame
    // This is checked before any indexing, so lumaAt never reads past the buffer.
    if (width <= 0 || height <= 0 || pixels.size < width * height) return profile

    // Pixel space: normalised endpoints scaled to the image.
    val W = width.toDouble()
    val H = height.toDouble()
    val ax = line.x0 * W
    val ay = line.y0 * H
    val bx = line.x1 * W
    val by = line.y1 * H
    val lx = bx - ax
    val ly = by - ay
    val length = kotlin.math.hypot(lx, ly)
    if (length < MIN_LENGTH_PX) return profile

    // Unit normal to the line.
    val nx = -ly / length
    val ny = lx / length
    // For M = 25, half is 12, so column 12 lies on the line and the others sit up to 12 steps on
    // either side along the normal.
    val half = (m - 1) / 2.0
    for (i in 0 until k) {
      // Samples sit at the centres of k equal pieces, so the endpoints themselves are not sampled.
      // For K = 32, the first sample is at 1/64 of the length.
      val t = (i + 0.5) / k
      val cx = ax + t * lx
      val cy = ay + t * ly
      for (j in 0 until m) {
        val off = (j - half) * step
        // The m across-samples for each along-position are stored contiguously.
        profile[i * m + j] = lumaAt(pixels, width, height, cx + off * nx, cy + off * ny)
      }
    }
    return profile
  }

  /**
   * 3×3 BT.601-luma box average at a fractional position (-1 outside the frame).
   */
  fun lumaAt(pixels: IntArray, width: Int, height: Int, x: Double, y: Double): Int {
    // The test is written as a negation so that NaN coordinates also return -1.
    if (!(x >= 0 && y >= 0 && x < width && y < height)) return -1
    val cx = x.toInt()
    val cy = y.toInt()
    var sum = 0.0
    for (dy in -1..1) {
      // Clamping repeats the edge pixels, so the average still covers nine values at the border.
      val yy = (cy + dy).coerceIn(0, height - 1)
      for (dx in -1..1) {
        val xx = (cx + dx).coerceIn(0, width - 1)
        val pixel = pixels[yy * width + xx]
        // Alpha is ignored.
        val r = (pixel shr 16) and 0xFF
        val g = (pixel shr 8) and 0xFF
        val b = pixel and 0xFF
        sum += r * R_LUMA + g * G_LUMA + b * B_LUMA
      }
    }
    // The weights sum to 1, so the average is at most 255, and the clamp only absorbs floating
    // rounding.
    return Math.round(sum / 9).toInt().coerceIn(0, 255)
  }

  /** The orthogonal sample step (px) for a frame, at least 1. */
  fun stepPx(frameW: Int, frameH: Int): Int =
    max(1, Math.round(min(frameW, frameH) * STRIP_FRACTION).toInt())
}
