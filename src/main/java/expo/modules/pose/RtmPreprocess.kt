package expo.modules.pose

import kotlin.math.floor

/**
 * Pre- and post-processing for the RTMDet person detector and the RTMPose SimCC head, as those
 * model families are run: a top-left letterbox for the detector, a padded person crop warped to
 * 192x256 for the pose model, and the SimCC argmax decode back to image coordinates.
 */
object RtmPreprocess {
  private const val DET_SIZE = 320
  private const val POSE_W = 192
  private const val POSE_H = 256

  /** SimCC bins per input pixel. */
  private const val SIMCC_SPLIT = 2f

  /** Box enlargement before the crop is fixed to the 192:256 aspect. */
  private const val BOX_PADDING = 1.25f

  // RTMDet reads BGR, RTMPose reads RGB; both subtract the ImageNet means (0..255 scale).
  private val DET_MEAN_BGR = floatArrayOf(103.53f, 116.28f, 123.675f)
  private val DET_STD_BGR = floatArrayOf(57.375f, 57.12f, 58.395f)
  private val POSE_MEAN_RGB = floatArrayOf(123.675f, 116.28f, 103.53f)
  private val POSE_STD_RGB = floatArrayOf(58.395f, 57.12f, 57.375f)

  /** Letterbox fill, in pixel values before normalisation. */
  private const val DET_PAD = 114f

  /**
   * The detector tensor (1x3x320x320, BGR planes) and how the image was resized into it: the
   * image fills [resizedW] x [resizedH] at the top left, so a detector coordinate divided by
   * [scaleX] / [scaleY] is an image coordinate.
   */
  class DetectorInput(
    val tensor: FloatArray,
    val scaleX: Float,
    val scaleY: Float,
    val resizedW: Float,
    val resizedH: Float,
  )

  /** A pose crop: its centre and its size (at the 192:256 aspect) in image coordinates. */
  class CenterScale(val cx: Float, val cy: Float, val w: Float, val h: Float)

  /** Resize [img] keeping its aspect into the top left of 320x320, padding the rest. */
  fun detectorInput(img: PixelSource): DetectorInput {
    val ratio = minOf(DET_SIZE.toFloat() / img.width, DET_SIZE.toFloat() / img.height)
    val rw = Math.round(img.width * ratio).coerceIn(1, DET_SIZE)
    val rh = Math.round(img.height * ratio).coerceIn(1, DET_SIZE)
    val sx = rw.toFloat() / img.width
    val sy = rh.toFloat() / img.height
    val plane = DET_SIZE * DET_SIZE
    val tensor = FloatArray(3 * plane)
    val rgb = FloatArray(3)
    for (y in 0 until DET_SIZE) {
      for (x in 0 until DET_SIZE) {
        if (x < rw && y < rh) {
          // Pixel centres map to pixel centres, as a bilinear resize does.
          img.sampleClamped((x + 0.5f) / sx - 0.5f, (y + 0.5f) / sy - 0.5f, rgb)
        } else {
          rgb[0] = DET_PAD; rgb[1] = DET_PAD; rgb[2] = DET_PAD
        }
        val i = y * DET_SIZE + x
        for (c in 0 until 3) {
          // Plane c is channel 2 - c of RGB: B, G, R.
          tensor[c * plane + i] = (rgb[2 - c] - DET_MEAN_BGR[c]) / DET_STD_BGR[c]
        }
      }
    }
    return DetectorInput(tensor, sx, sy, rw.toFloat(), rh.toFloat())
  }

  /** Centre of [box] and its size padded by 1.25, widened or heightened to the 192:256 aspect. */
  fun centerScale(box: PersonBox): CenterScale {
    var w = (box.x2 - box.x1) * BOX_PADDING
    var h = (box.y2 - box.y1) * BOX_PADDING
    val aspect = POSE_W.toFloat() / POSE_H
    if (w > h * aspect) h = w / aspect else w = h * aspect
    return CenterScale((box.x1 + box.x2) / 2f, (box.y1 + box.y2) / 2f, w, h)
  }

  /** The 1x3x256x192 RGB pose tensor: the crop [cs] warped from [img], zero outside the image. */
  fun poseInput(img: PixelSource, cs: CenterScale): FloatArray {
    val plane = POSE_W * POSE_H
    val out = FloatArray(3 * plane)
    val rgb = FloatArray(3)
    val step = cs.w / POSE_W
    for (v in 0 until POSE_H) {
      val fy = cs.cy + (v - POSE_H / 2) * step
      for (u in 0 until POSE_W) {
        img.sampleZeroBorder(cs.cx + (u - POSE_W / 2) * step, fy, rgb)
        val i = v * POSE_W + u
        for (c in 0 until 3) out[c * plane + i] = (rgb[c] - POSE_MEAN_RGB[c]) / POSE_STD_RGB[c]
      }
    }
    return out
  }

  /**
   * Decode the first [k] keypoints: the best x and y bin of each, scored by the lower of the two
   * maxima, mapped from the 192x256 crop back through [cs].
   */
  fun decodeSimcc(simccX: FloatArray, simccY: FloatArray, k: Int, cs: CenterScale): List<Keypoint> {
    val binsX = (POSE_W * SIMCC_SPLIT).toInt()
    val binsY = (POSE_H * SIMCC_SPLIT).toInt()
    return List(k) { j ->
      val bx = argmax(simccX, j * binsX, binsX)
      val by = argmax(simccY, j * binsY, binsY)
      val x = bx / SIMCC_SPLIT / POSE_W * cs.w + cs.cx - cs.w / 2f
      val y = by / SIMCC_SPLIT / POSE_H * cs.h + cs.cy - cs.h / 2f
      Keypoint(j, x, y, minOf(simccX[j * binsX + bx], simccY[j * binsY + by]))
    }
  }

  private fun argmax(a: FloatArray, from: Int, n: Int): Int {
    var best = 0
    for (i in 1 until n) if (a[from + i] > a[from + best]) best = i
    return best
  }

  /** Bilinear read of [img] with the coordinates clamped onto it. */
  fun sampleClamped(img: RgbImage, fx: Float, fy: Float, out: FloatArray) =
    bilinear(img, fx.coerceIn(0f, (img.width - 1).toFloat()), fy.coerceIn(0f, (img.height - 1).toFloat()), out)

  /** Bilinear read of [img] where taps off the image are black. */
  fun sampleZeroBorder(img: RgbImage, fx: Float, fy: Float, out: FloatArray) {
    if (fx <= -1f || fy <= -1f || fx >= img.width || fy >= img.height) {
      out[0] = 0f; out[1] = 0f; out[2] = 0f; return
    }
    bilinear(img, fx, fy, out)
  }

  private fun bilinear(img: RgbImage, fx: Float, fy: Float, out: FloatArray) {
    val ix = floor(fx).toInt()
    val iy = floor(fy).toInt()
    val ax = fx - ix
    val ay = fy - iy
    out[0] = 0f; out[1] = 0f; out[2] = 0f
    for (dy in 0..1) {
      val y = iy + dy
      val wy = if (dy == 0) 1f - ay else ay
      if (wy == 0f || y !in 0 until img.height) continue
      for (dx in 0..1) {
        val x = ix + dx
        val w = wy * (if (dx == 0) 1f - ax else ax)
        if (w == 0f || x !in 0 until img.width) continue
        val p = img.pixels[y * img.width + x]
        out[0] += ((p shr 16) and 0xFF) * w
        out[1] += ((p shr 8) and 0xFF) * w
        out[2] += (p and 0xFF) * w
      }
    }
  }
}
