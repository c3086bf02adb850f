package expo.modules.pose

import ai.onnxruntime.OrtEnvironment
import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared, lazily created pose engine.
 *
 * Model files are read from the bundled `naap-pose` assets on first use.
 */
object PoseEngine {

  /** Cached result of the asset and ONNX Runtime check. */
  @Volatile
  private var available: Boolean? = null

  /** Why the asset and ONNX Runtime check failed, for diagnostics. */
  @Volatile
  private var assetError: String? = null

  @Volatile
  private var models: PoseModels? = null

  /** Number of file analyses. */
  val fileAnalyses = AtomicInteger(0)

  /** Last recorded failure, for diagnostics. */
  val lastError: String?
    get() = models?.lastError ?: assetError

  /**
   * Whether pose analysis can run.
   *
   * Resident models that can no longer load read as unavailable; otherwise the cached check of the
   * bundled assets and the ONNX Runtime answers.
   */
  fun isAvailable(context: Context): Boolean {
    // Models that failed to load after a positive check override the cached answer, so pose
    // analysis reads unavailable even when the assets exist.
    if (models?.isAvailable == false) return false
    // Both outcomes are cached, so a failed check is never retried for the life of the process.
    available?.let { return it }
    val result = try {
      OrtEnvironment.getEnvironment() // proves the native library loads
      val files = context.applicationContext.assets.list("naap-pose")?.toSet().orEmpty()
      RtmPoseEstimator.DETECTOR_ASSET.substringAfterLast('/') in files &&
        PoseModel.DEFAULT.asset.substringAfterLast('/') in files
    } catch (e: Throwable) {
      // Throwable is caught so that a native library that cannot load reports unavailable instead
      // of crashing the caller.
      assetError = "${e::class.java.simpleName}: ${e.message}"
      false
    }
    available = result
    return result
  }

  /**
   * Runs [block] with the requested [model], falling back to the default variant; null when no
   * model can be used.
   */
  fun <R : Any> tryUse(context: Context, model: PoseModel, block: (RtmPoseEstimator, PoseModel) -> R?): R? =
    models(context).tryUse(model, block)

  /** Like [tryUse] but through [ResidentSlot.use]. */
  fun <R : Any> use(context: Context, model: PoseModel, block: (RtmPoseEstimator, PoseModel) -> R?): R? =
    models(context).use(model, block)

  /**
   * Double-checked creation. The volatile read skips the lock once the models are set, and the
   * second read under the lock keeps a single PoseModels instance.
   */
  private fun models(context: Context): PoseModels =
    models ?: synchronized(this) {
      models ?: run {
        val assets = context.applicationContext.assets
        // Uses half the cores, kept between 1 and 4. For example, 8 cores give 4, 2 cores give 1,
        // and 1 core gives 1.
        PoseModels(
          readAsset = { name -> assets.open(name).use { it.readBytes() } },
          config = OrtConfig(
            threads = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4),
          ),
        )
          .also { resident -> models = resident }
      }
    }
}
