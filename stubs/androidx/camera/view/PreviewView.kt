/*
 * Stand-in for CameraX's PreviewView (no registry serves CameraX): shows the latest preview frame
 * of the stand-in camera FILL_CENTER, and hands it out as a Bitmap of the view's size.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Size
import android.view.View
import androidx.camera.core.Preview
import androidx.camera.core.SceneFrame

class PreviewView(context: Context) : View(context) {
  enum class ScaleType { FILL_CENTER }

  enum class ImplementationMode { COMPATIBLE }

  var scaleType = ScaleType.FILL_CENTER
  var implementationMode = ImplementationMode.COMPATIBLE

  /** Latest preview frame and its stream's upright size; null before the first one. */
  private var shown: Pair<SceneFrame?, Size>? = null

  /** Pixels of [shown] at the view's size, kept until either changes. */
  private var pixels: IntArray? = null
  private var drawn: Bitmap? = null

  val surfaceProvider = Preview.SurfaceProvider { scene, stream ->
    val next = Pair(scene, stream)
    if (next != shown) {
      shown = next
      pixels = null
      drawn = null
      invalidate()
    }
  }

  /** The frame as shown, a new Bitmap on each call; null until the preview shows a frame. */
  val bitmap: Bitmap?
    get() {
      val argb = shownPixels() ?: return null
      return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    }

  private fun shownPixels(): IntArray? {
    val (scene, stream) = shown ?: return null
    if (width <= 0 || height <= 0) return null
    pixels?.takeIf { it.size == width * height }?.let { return it }
    return (scene?.render(width, height, stream.width, stream.height) ?: SceneFrame.dark(width, height))
      .also { pixels = it }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    pixels = null
    drawn = null
  }

  override fun onDraw(canvas: Canvas) {
    val frame = drawn ?: bitmap?.also { drawn = it } ?: return
    canvas.drawBitmap(frame, 0f, 0f, null)
  }
}
