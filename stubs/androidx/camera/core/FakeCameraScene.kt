/*
 * Stand-in for what the device camera sees (part of the CameraX stand-in; no registry serves
 * CameraX): the host sets the scene here, and every camera stream samples it.
 */
package androidx.camera.core

import android.graphics.Bitmap

/** The image in front of the camera, set by the host: `FakeCameraScene.image = bitmap`. */
object FakeCameraScene {
  /**
   * What the camera sees, upright as the display shows it; null is darkness. The pixels are
   * copied when set, so a changed bitmap is seen once it is set again.
   */
  @JvmStatic
  var image: Bitmap? = null
    set(value) {
      field = value
      frame = value?.let {
        val argb = IntArray(it.width * it.height)
        it.getPixels(argb, 0, it.width, 0, 0, it.width, it.height)
        SceneFrame(argb, it.width, it.height)
      }
    }

  @Volatile
  internal var frame: SceneFrame? = null
}

/** One immutable copy of the scene's ARGB pixels. */
internal class SceneFrame(private val argb: IntArray, val width: Int, val height: Int) {
  /**
   * The scene as a stream of [streamW]:[streamH] aspect sees it (centre crop), shown FILL_CENTER
   * on a [w]×[h] surface (a second centre crop), sampled at pixel centres.
   */
  fun render(w: Int, h: Int, streamW: Int = w, streamH: Int = h): IntArray {
    val (sw, sh) = crop(width.toDouble(), height.toDouble(), streamW.toDouble() / streamH)
    val (cw, ch) = crop(sw, sh, w.toDouble() / h)
    val left = (width - cw) / 2
    val top = (height - ch) / 2
    val out = IntArray(w * h)
    for (y in 0 until h) {
      val sy = (top + (y + 0.5) * ch / h).toInt().coerceIn(0, height - 1)
      for (x in 0 until w) {
        val sx = (left + (x + 0.5) * cw / w).toInt().coerceIn(0, width - 1)
        out[y * w + x] = argb[sy * width + sx]
      }
    }
    return out
  }

  /** The largest [aspect] (width / height) rectangle inside [w]×[h]. */
  private fun crop(w: Double, h: Double, aspect: Double): Pair<Double, Double> =
    if (w / h > aspect) Pair(h * aspect, h) else Pair(w, w / aspect)

  companion object {
    /** A [w]×[h] black frame, what the camera shows with no scene set. */
    fun dark(w: Int, h: Int): IntArray = IntArray(w * h) { 0xFF000000.toInt() }
  }
}
