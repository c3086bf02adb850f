/*
 * Stand-in for CameraX's core use cases (no registry serves CameraX): the back camera, a preview
 * stream for a PreviewView and an analysis stream of YUV 4:2:0 ImageProxy frames, both sampled
 * from FakeCameraScene while the camera runs (see ProcessCameraProvider).
 */
package androidx.camera.core

import android.graphics.Rect
import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** The stand-in camera: one back camera whose sensor is mounted as on most phones. */
internal object FakeCameraDevice {
  /** Clockwise degrees from the sensor's image to the upright image at display rotation 0. */
  const val SENSOR_ORIENTATION = 90

  /** Frame period: about 30 frames a second on the main looper's clock. */
  const val FRAME_MS = 33L

  /** Stream sizes in sensor orientation, largest first. */
  val SIZES = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(640, 360), Size(320, 240))

  /** Clockwise degrees that turn a sensor image upright at [targetRotation] (`Surface.ROTATION_*`). */
  fun rotationDegrees(targetRotation: Int) = (SENSOR_ORIENTATION - targetRotation * 90 + 360) % 360

  /** [size] (sensor orientation) as it stands upright after [degrees]. */
  fun upright(size: Size, degrees: Int) = if (degrees % 180 == 0) size else Size(size.height, size.width)

  /** BT.601 luma of the ARGB colour [c], 0–255. */
  fun luma(c: Int): Double = 0.299 * ((c shr 16) and 0xFF) + 0.587 * ((c shr 8) and 0xFF) + 0.114 * (c and 0xFF)

  /** BT.601 chroma of [argb] (w × h) from each 2×2 block's mean colour: (cx, cy, Cb, Cr), centred on 0. */
  inline fun chroma(argb: IntArray, w: Int, h: Int, out: (Int, Int, Double, Double) -> Unit) {
    for (cy in 0 until h / 2) for (cx in 0 until w / 2) {
      var r = 0.0
      var g = 0.0
      var b = 0.0
      for (d in 0 until 4) {
        val c = argb[(cy * 2 + d / 2) * w + cx * 2 + d % 2]
        r += ((c shr 16) and 0xFF) / 4.0
        g += ((c shr 8) and 0xFF) / 4.0
        b += (c and 0xFF) / 4.0
      }
      out(cx, cy, -0.168736 * r - 0.331264 * g + 0.5 * b, 0.5 * r - 0.418688 * g - 0.081312 * b)
    }
  }
}

class CameraSelector private constructor() {
  companion object {
    @JvmField
    val DEFAULT_BACK_CAMERA = CameraSelector()
  }
}

/** A stream bound to the camera; [targetRotation] is the display rotation it is meant for. */
abstract class UseCase internal constructor(internal var targetRotation: Int) {
  fun setTargetRotation(rotation: Int) {
    targetRotation = rotation
  }
}

class Preview private constructor(private val selector: ResolutionSelector?, targetRotation: Int) : UseCase(targetRotation) {
  /** Where the preview stream goes: a frame of the scene and the stream's upright size. */
  class SurfaceProvider internal constructor(internal val show: (SceneFrame?, Size) -> Unit)

  private var surfaceProvider: SurfaceProvider? = null

  fun setSurfaceProvider(provider: SurfaceProvider?) {
    surfaceProvider = provider
  }

  /** One camera frame, called on the main thread. */
  internal fun frame(scene: SceneFrame?) {
    val size = selector?.choose(FakeCameraDevice.SIZES) ?: FakeCameraDevice.SIZES.first()
    surfaceProvider?.show?.invoke(scene, FakeCameraDevice.upright(size, FakeCameraDevice.rotationDegrees(targetRotation)))
  }

  class Builder {
    private var selector: ResolutionSelector? = null
    private var rotation = 0

    fun setResolutionSelector(selector: ResolutionSelector) = apply { this.selector = selector }

    fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }

    /** The stand-in camera has no stabilisation to switch. */
    fun setPreviewStabilizationEnabled(enabled: Boolean) = this

    fun build() = Preview(selector, rotation)
  }
}

/**
 * Hands camera frames to an [Analyzer] on its executor, keeping only the latest: while the
 * analyzer holds an unclosed frame, newer frames are dropped.
 */
class ImageAnalysis private constructor(private val selector: ResolutionSelector?, targetRotation: Int) : UseCase(targetRotation) {
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  private var executor: Executor? = null
  private var analyzer: Analyzer? = null
  private val held = AtomicBoolean(false)

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  /** One camera frame, called on the main thread. */
  internal fun frame(scene: SceneFrame?) {
    val executor = executor ?: return
    val analyzer = analyzer ?: return
    if (!held.compareAndSet(false, true)) return
    val size = selector?.choose(FakeCameraDevice.SIZES) ?: FakeCameraDevice.SIZES.first()
    val image = ImageProxy.sensorImage(scene, size, FakeCameraDevice.rotationDegrees(targetRotation)) { held.set(false) }
    try {
      executor.execute { analyzer.analyze(image) }
    } catch (_: RejectedExecutionException) {
      image.close()
    }
  }

  class Builder {
    private var selector: ResolutionSelector? = null
    private var rotation = 0

    fun setResolutionSelector(selector: ResolutionSelector) = apply { this.selector = selector }

    /** Only [STRATEGY_KEEP_ONLY_LATEST] is offered. */
    fun setBackpressureStrategy(strategy: Int) = this

    fun setImageQueueDepth(depth: Int) = this

    fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }

    fun build() = ImageAnalysis(selector, rotation)
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
  }
}

class ImageInfo internal constructor(val rotationDegrees: Int)

/**
 * One analysis frame in the sensor's orientation: full-range BT.601 YUV 4:2:0, a Y plane with
 * padded rows and interleaved V/U chroma (pixel stride 2, as NV21), the whole frame as crop, and
 * the clockwise rotation that makes it upright.
 */
class ImageProxy private constructor(
  val planes: Array<PlaneProxy>,
  val cropRect: Rect,
  val imageInfo: ImageInfo,
  private val onClose: () -> Unit,
) : AutoCloseable {
  class PlaneProxy internal constructor(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)

  private val closed = AtomicBoolean(false)

  override fun close() {
    if (closed.compareAndSet(false, true)) onClose()
  }

  internal companion object {
    /** Rows are padded to this many bytes. */
    private const val ROW_ALIGN = 256

    /** The [scene] seen by a [size] sensor stream whose image is upright after [degrees]. */
    fun sensorImage(scene: SceneFrame?, size: Size, degrees: Int, onClose: () -> Unit): ImageProxy {
      val w = size.width
      val h = size.height
      val up = FakeCameraDevice.upright(size, degrees)
      val argb = scene?.render(up.width, up.height) ?: SceneFrame.dark(up.width, up.height)
      val stride = (w + ROW_ALIGN - 1) / ROW_ALIGN * ROW_ALIGN
      val y = ByteArray(stride * h)
      val vu = ByteArray(stride * h / 2)
      val rgb = IntArray(w * h)
      for (sy in 0 until h) for (sx in 0 until w) {
        // The upright pixel this sensor pixel shows: the sensor image turned clockwise by `degrees`.
        val c = argb[
          when (degrees) {
            90 -> sx * up.width + h - 1 - sy
            180 -> (h - 1 - sy) * w + w - 1 - sx
            270 -> (w - 1 - sx) * up.width + sy
            else -> sy * w + sx
          }
        ]
        rgb[sy * w + sx] = c
        y[sy * stride + sx] = (FakeCameraDevice.luma(c) + 0.5).toInt().coerceIn(0, 255).toByte()
      }
      FakeCameraDevice.chroma(rgb, w, h) { cx, cy, cb, cr ->
        val at = cy * stride + cx * 2
        vu[at] = (128 + cr + 0.5).toInt().coerceIn(0, 255).toByte()
        vu[at + 1] = (128 + cb + 0.5).toInt().coerceIn(0, 255).toByte()
      }
      // Each chroma plane ends at its last sample, as camera buffers do.
      val chromaLength = stride * (h / 2 - 1) + w - 1
      return ImageProxy(
        arrayOf(
          PlaneProxy(ByteBuffer.wrap(y), stride, 1),
          PlaneProxy(ByteBuffer.wrap(vu, 1, chromaLength).slice(), stride, 2),
          PlaneProxy(ByteBuffer.wrap(vu, 0, chromaLength).slice(), stride, 2),
        ),
        Rect(0, 0, w, h),
        ImageInfo(degrees),
        onClose,
      )
    }
  }
}
