/*
 * Stand-in for CameraX's ProcessCameraProvider (no registry serves CameraX): binds use cases to a
 * lifecycle and runs the stand-in camera, a frame every FakeCameraDevice.FRAME_MS on the main
 * looper, to each bound use case whose lifecycle is at least STARTED.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.FakeCameraDevice
import androidx.camera.core.FakeCameraScene
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
  private val bound = LinkedHashMap<UseCase, LifecycleOwner>()
  private val main = Handler(Looper.getMainLooper())
  private var running = false

  private val tick = object : Runnable {
    override fun run() {
      val scene = FakeCameraScene.frame
      val now = SystemClock.uptimeMillis()
      for ((useCase, owner) in bound.entries.toList()) {
        val started = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        when (useCase) {
          is Preview -> if (started) useCase.frame(scene)
          is ImageAnalysis -> if (started) useCase.frame(scene)
          is VideoCapture<*> -> (useCase.output as? Recorder)?.let {
            // A camera closed by its lifecycle stops feeding the take.
            if (started) it.frame(scene, now, useCase.targetRotation) else it.sourceInactive()
          }
        }
      }
      running = bound.isNotEmpty()
      if (running) main.postDelayed(this, FakeCameraDevice.FRAME_MS)
    }
  }

  /**
   * Binds [useCases] to [owner]'s lifecycle. Throws IllegalArgumentException, binding nothing,
   * when a recorder asks only for qualities the camera does not offer.
   */
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
    for (useCase in useCases) ((useCase as? VideoCapture<*>)?.output as? Recorder)?.resolveQuality()
    for (useCase in useCases) bound[useCase] = owner
    if (!running && bound.isNotEmpty()) {
      running = true
      main.post(tick)
    }
  }

  /** Unbinds [useCases]; a take recording from one of them ends with a source error. */
  fun unbind(vararg useCases: UseCase) {
    for (useCase in useCases) {
      if (bound.remove(useCase) != null) ((useCase as? VideoCapture<*>)?.output as? Recorder)?.sourceInactive()
    }
  }

  companion object {
    /** The provider, ready at once; its listeners run on the executor they name. */
    @JvmStatic
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
      Futures.immediateFuture(ProcessCameraProvider())
  }
}
