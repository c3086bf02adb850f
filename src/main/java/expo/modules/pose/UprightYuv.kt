/*
 * Wraps one frame's YUV planes as an RGB pixel source in upright orientation. The init block picks
 * affine coefficients from the rotation. Both public samplers map an upright coordinate through
 * them into source space, then call sample. sample bilinearly interpolates luma, takes chroma from
 * one nearby sample and converts to RGB with constants chosen by range. Nothing changes after
 * construction, so one instance can serve any number of samples of that frame.
 */
package expo.modules.pose

import kotlin.math.floor

/**
 * Presents a YUV frame as upright RGB pixels, converting once per sample.
 *
 * Orientation is a single affine map from upright (fx, fy) to the source plane; at 90 and 270
 * degrees the upright image is column-major in the source.
 */
internal class UprightYuv(
  private val planes: YuvPlanes,
  rotationDegrees: Int,
) : PixelSource {
  private val rot = YuvConverter.normalizeRotation(rotationDegrees)
  private val rawW = planes.width
  private val rawH = planes.height

  /**
   * At 90 or 270 degrees the axes swap, so a 640x480 source reports width 480 and height 640.
   */
  override val width = if (rot == 90 || rot == 270) rawH else rawW
  override val height = if (rot == 90 || rot == 270) rawW else rawH

  /** True when the upright image is rotated by 90 or 270 degrees relative to the source. */
  override val columnMajor = rot == 90 || rot == 270

  /** Upright (x, y) → source (sx, sy) = sourceXFromX * x + sourceXFromY * y + sourceXOffset. */
  private val sourceXFromX: Float
  private val sourceXFromY: Float
  private val sourceXOffset: Float
  private val sourceYFromX: Float
  private val sourceYFromY: Float
  private val sourceYOffset: Float

  private val yPlane = planes.y
  private val uPlane = planes.u
  private val vPlane = planes.v
  private val yRow = planes.yRowStride
  private val yPix = planes.yPixelStride
  private val cRow = planes.uvRowStride
  private val cPix = planes.uvPixelStride
  private val left = planes.cropLeft
  private val top = planes.cropTop
  private val yBlack = if (planes.fullRange) 0f else 16f
  private val kY = if (planes.fullRange) 1f else 1.1640625f
  private val kRV = if (planes.fullRange) 1.4023438f else 1.5976562f
  private val kGU = if (planes.fullRange) 0.34375f else 0.390625f
  private val kGV = if (planes.fullRange) 0.71484375f else 0.8125f
  private val kBU = if (planes.fullRange) 1.7734375f else 2.015625f

  init {
    require(rawW > 0 && rawH > 0) { "empty frame ${rawW}x$rawH" }
    val mx = (rawW - 1).toFloat()
    val my = (rawH - 1).toFloat()
    // Affine coefficients mapping upright coordinates back onto the source plane.
    when (rot) {
      // At 90 degrees, upright (fx, fy) reads source (fy, rawH - 1 - fx), so upright (0, 0) is the
      // source's bottom-left pixel.
      90 -> { sourceXFromX = 0f; sourceXFromY = +1f; sourceXOffset = 0f
              sourceYFromX = -1f; sourceYFromY = 0f; sourceYOffset = my }
      270 -> { sourceXFromX = 0f; sourceXFromY = -1f; sourceXOffset = mx
              sourceYFromX = +1f; sourceYFromY = 0f; sourceYOffset = 0f }
      180 -> { sourceXFromX = -1f; sourceXFromY = 0f; sourceXOffset = mx
              sourceYFromX = 0f; sourceYFromY = -1f; sourceYOffset = my }
      else -> { sourceXFromX = +1f; sourceXFromY = 0f; sourceXOffset = 0f
              sourceYFromX = 0f; sourceYFromY = +1f; sourceYOffset = 0f }
    }
  }

  private fun clamp255(x: Float) = if (x < 0f) 0f else if (x > 255f) 255f else x

  /** Bilinear sample at source coordinates (rx, ry), written to [out] as RGB in 0..255. */
  private fun sample(rx: Float, ry: Float, out: FloatArray) {
    // Plain toInt truncates toward zero, so negative coordinates need floor: rx = -0.25 gives ix =
    // -1 and fx = 0.75.
    val ix = if (rx >= 0f) rx.toInt() else floor(rx).toInt()
    val iy = if (ry >= 0f) ry.toInt() else floor(ry).toInt()
    val fx = rx - ix
    val fy = ry - iy
    var value: Float
    var w: Float
    // Interior: all four taps lie inside the frame, read straight from the Y plane.
    if (ix in 0 until rawW - 1 && iy in 0 until rawH - 1) {
      w = 1f
      // Crop offsets shift every index, and the row and pixel strides allow for padding between
      // rows and gaps between pixels.
      val row = yRow * (iy + top) + yPix * (ix + left)
      val below = row + yRow
      val p00 = (yPlane[row].toInt() and 0xFF).toFloat()
      val p01 = (yPlane[row + yPix].toInt() and 0xFF).toFloat()
      val p10 = (yPlane[below].toInt() and 0xFF).toFloat()
      val p11 = (yPlane[below + yPix].toInt() and 0xFF).toFloat()
      val top0 = p00 + (p01 - p00) * fx
      val bottom = p10 + (p11 - p10) * fx
      value = top0 + (bottom - top0) * fy
    } else {
      // Edge: taps outside the frame contribute black luma; only in-frame taps add to the weight.
      w = 0f
      value = 0f
      // Example: rx = rawW - 1 and ry = 0 give fx = fy = 0. Only the tap at (rawW - 1, 0) has
      // nonzero weight, so w = 1 and the luma equals that pixel.
      for (dy in 0..1) {
        val y2 = iy + dy
        val wy = if (dy == 0) 1f - fy else fy
        if (wy == 0f) continue
        val py = y2 in 0 until rawH
        for (dx in 0..1) {
          val x2 = ix + dx
          val weight = wy * (if (dx == 0) 1f - fx else fx)
          if (weight == 0f) continue
          if (py && x2 in 0 until rawW) {
            value += (yPlane[yRow * (y2 + top) + yPix * (x2 + left)].toInt() and 0xFF) * weight
            w += weight
          } else value += weight * yBlack
        }
      }
    }
    // No in-frame tap: black.
    if (w == 0f) {
      out[0] = 0f; out[1] = 0f; out[2] = 0f; return
    }
    // Chroma from the nearest half-resolution sample, clamped to the frame and scaled by the
    // in-frame weight.
    val cx = (rx + 0.5f).toInt().coerceIn(0, rawW - 1) + left
    val cy = (ry + 0.5f).toInt().coerceIn(0, rawH - 1) + top
    val cIndex = cRow * (cy shr 1) + (cx shr 1) * cPix
    val u = ((uPlane[cIndex].toInt() and 0xFF) - 128) * w
    val v = ((vPlane[cIndex].toInt() and 0xFF) - 128) * w
    // Out-of-frame taps added (1 - w) times yBlack to value, so subtracting yBlack leaves only the
    // in-frame luma above black, weighted by w like the chroma.
    val yUpright = kY * (value - yBlack)
    out[0] = clamp255(yUpright + kRV * v)
    out[1] = clamp255(yUpright - kGU * u - kGV * v)
    out[2] = clamp255(yUpright + kBU * u)
  }

  override fun sampleClamped(fx: Float, fy: Float, out: FloatArray) {
    // Clamping keeps the mapped point inside the source plane, so sample's edge path runs only for
    // the last row or column.
    val cx = fx.coerceIn(0f, (width - 1).toFloat())
    val cy = fy.coerceIn(0f, (height - 1).toFloat())
    sample(sourceXFromX * cx + sourceXFromY * cy + sourceXOffset,
           sourceYFromX * cx + sourceYFromY * cy + sourceYOffset, out)
  }

  override fun sampleZeroBorder(fx: Float, fy: Float, out: FloatArray) {
    // Outside the frame: black.
    if (fx <= -1f || fy <= -1f || fx >= width || fy >= height) {
      out[0] = 0f; out[1] = 0f; out[2] = 0f; return
    }
    sample(sourceXFromX * fx + sourceXFromY * fy + sourceXOffset,
           sourceYFromX * fx + sourceYFromY * fy + sourceYOffset, out)
  }

}
