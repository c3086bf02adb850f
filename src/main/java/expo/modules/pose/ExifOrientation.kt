package expo.modules.pose

import kotlin.math.ceil
import kotlin.math.floor

/**
 * EXIF orientation handling.
 *
 * A raw frame comes with an EXIF orientation in 1…8 that says how it is rotated and mirrored
 * relative to the upright image. This object maps between the two spaces:
 *
 *  - [rawRect] maps a rect normalised in upright space to the raw-frame pixel box it covers;
 *  - [uprightToRaw] maps one upright pixel coordinate back to a raw-frame coordinate;
 *  - [toUpright] re-orients a raw ARGB buffer into an upright buffer.
 *
 * Everything here is pure Kotlin over `IntArray` ARGB buffers, with no android.* dependency.
 */
object ExifOrientation {
  const val NORMAL = 1
  const val FLIP_HORIZONTAL = 2
  const val ROTATE_180 = 3
  const val FLIP_VERTICAL = 4
  const val TRANSPOSE = 5 // rotate 90° CW + horizontal flip
  const val ROTATE_90 = 6
  const val TRANSVERSE = 7 // rotate 90° CW + vertical flip
  const val ROTATE_270 = 8

  /** Any value outside 1…8 means the image carries no usable rotation — treat it as [NORMAL]. */
  fun sanitize(orientation: Int): Int = if (orientation in NORMAL..ROTATE_270) orientation else NORMAL

  /** Orientations 5–8 transpose the image, so raw and upright frames have swapped width/height. */
  fun swapsAxes(orientation: Int): Boolean = sanitize(orientation) >= TRANSPOSE

  /**
   * Map a point of the UPRIGHT frame to the same physical point of the RAW frame
   * (`rawW` × `rawH`). [u]/[v] may be fractional, and the result stays fractional too.
   */
  fun uprightToRaw(orientation: Int, u: Double, v: Double, rawW: Int, rawH: Int): DoubleArray =
    when (sanitize(orientation)) {
      FLIP_HORIZONTAL -> doubleArrayOf(rawW - u, v)
      ROTATE_180 -> doubleArrayOf(rawW - u, rawH - v)
      FLIP_VERTICAL -> doubleArrayOf(u, rawH - v)
      TRANSPOSE -> doubleArrayOf(v, u)
      ROTATE_90 -> doubleArrayOf(v, rawH - u)
      TRANSVERSE -> doubleArrayOf(rawW - v, rawH - u)
      ROTATE_270 -> doubleArrayOf(rawW - v, u)
      else -> doubleArrayOf(u, v) // NORMAL
    }

  /**
   * The RAW-frame bounding box ([left, top, right, bottom), exclusive right/bottom,
   * frame-clamped) covering an upright-normalised [crop] of a `rawW` × `rawH` frame.
   */
  fun rawRect(orientation: Int, crop: NormRect, rawW: Int, rawH: Int): PixelRect {
    val swap = swapsAxes(orientation)
    // Orientations 5–8 swap the axes, so the crop is normalised against the upright size, which is
    // the raw size with width and height exchanged.
    val uprightWidth = if (swap) rawH else rawW
    val uprightHeight = if (swap) rawW else rawH
    // All four crop corners are mapped because, after a rotation or flip, any one of them can
    // become the raw top-left. For example, orientation 6 on a 4000×3000 raw frame has an upright
    // size of 3000×4000, and crop x 0…0.5, y 0…0.25 maps to raw x 0…1000, y 1500…3000.
    val corners = doubleArrayOf(crop.x, crop.x + crop.width).flatMap { u ->
      doubleArrayOf(crop.y, crop.y + crop.height).map { v ->
        uprightToRaw(orientation, u * uprightWidth, v * uprightHeight, rawW, rawH)
      }
    }
    // Pull inward by one part in a million first, so an edge that lands on an integer up to
    // floating error does not admit an extra pixel.
    val left = floor(corners.minOf { it[0] } + 1e-6).toInt().coerceIn(0, rawW - 1)
    val top = floor(corners.minOf { it[1] } + 1e-6).toInt().coerceIn(0, rawH - 1)
    // The lower bounds keep the box at least one pixel wide and tall, even for a zero-size crop.
    // If rawW or rawH is 0, the ranges are empty and coerceIn throws.
    val right = ceil(corners.maxOf { it[0] } - 1e-6).toInt().coerceIn(left + 1, rawW)
    val bottom = ceil(corners.maxOf { it[1] } - 1e-6).toInt().coerceIn(top + 1, rawH)
    return PixelRect(left, top, right, bottom)
  }

  /**
   * Re-orient a [w] × [h] ARGB buffer into its UPRIGHT buffer, index-for-index:
   * upright pixel (ux, uy) is `toUpright(...)[uy * uprightWidth + ux]`. The transposing
   * orientations produce an upright buffer of [h] × [w]. Out-of-range orientations
   * are returned unchanged.
   */
  fun toUpright(pixels: IntArray, w: Int, h: Int, orientation: Int): RgbImage =
    when (val o = sanitize(orientation)) {
      // Out-of-range orientations reach this branch as NORMAL through sanitize, so no pixels are
      // moved.
      NORMAL -> RgbImage(w, h, pixels)
      else -> {
        // a × b is the upright size. The raw buffer is still indexed with the raw width w.
        val a = if (swapsAxes(o)) h else w
        val b = if (swapsAxes(o)) w else h
        val out = IntArray(a * b)
        for (uy in 0 until b) {
          for (ux in 0 until a) {
            // Inverse map: the raw pixel that displays at upright (ux, uy).
            val (rx, ry) = when (o) {
              // These cases are the integer form of uprightToRaw, so the last index is w − 1 or h
              // − 1 rather than w or h.
              FLIP_HORIZONTAL -> w - 1 - ux to uy
              ROTATE_180 -> w - 1 - ux to h - 1 - uy
              FLIP_VERTICAL -> ux to h - 1 - uy
              TRANSPOSE -> uy to ux
              ROTATE_90 -> uy to h - 1 - ux
              TRANSVERSE -> w - 1 - uy to h - 1 - ux
              ROTATE_270 -> w - 1 - uy to ux
              else -> error("unreachable")
            }
            // pixels must hold at least w × h entries.
            out[uy * a + ux] = pixels[ry * w + rx]
          }
        }
        RgbImage(a, b, out)
      }
    }
}
