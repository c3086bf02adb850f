package expo.modules.pose

import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the pose models for one engine: the shared [PersonDetector] and the resident
 * [RtmPoseEstimator] behind a [ResidentSlot]. A variant that fails to load falls back to the
 * default one.
 */
class PoseModels(
  private val readAsset: (String) -> ByteArray,
  private val config: OrtConfig,
) : AutoCloseable {

  @Volatile
  private var detector: PersonDetector? = null

  /** Set once the detector failed to load; no model can run after that. */
  @Volatile
  private var detectorFailed = false

  /** Models whose session failed to load; never retried within this engine's lifetime. */
  private val failed = ConcurrentHashMap.newKeySet<PoseModel>()

  @Volatile
  var lastError: String? = null
    private set

  private val slot = ResidentSlot<PoseModel, RtmPoseEstimator> { model -> load(model) }

  /** Loads the detector on first use, then the estimator for [model]. */
  private fun load(model: PoseModel): RtmPoseEstimator {
    // The detector is created on the first successful load and then shared by every estimator. A
    // failed load rethrows so the slot reports it as a load failure.
    val det = detector ?: try {
      PersonDetector(readAsset(RtmPoseEstimator.DETECTOR_ASSET), config)
        .also { detector = it }
    } catch (e: Throwable) {
      detectorFailed = true
      lastError = "detector: ${describe(e)}"
      throw e
    }
    // If this asset fails to read, only this variant fails. The detector stays cached for the
    // fallback.
    return RtmPoseEstimator(det, readAsset(model.asset))
  }

  private fun describe(e: Throwable): String = "${e::class.java.simpleName}: ${e.message}"

  /**
   * Runs [call] against [model], then the default variant, skipping models that failed to load.
   * Null once the detector failed or no model could be used.
   */
  private inline fun <R : Any> withFallback(
    model: PoseModel,
    call: (PoseModel) -> R?,
  ): R? {
    // distinct() tries the default only once when it is the one requested. RTMPOSE_T tries [T, S],
    // and RTMPOSE_S tries [S].
    for (candidate in listOf(model, PoseModel.DEFAULT).distinct()) {
      if (detectorFailed) return null
      if (candidate in failed) continue
      try {
        // A null result is returned as it is. The default is tried only after a load failure.
        return call(candidate)
      } catch (e: ResidentSlot.LoadFailed) {
        // A detector failure rules out every variant, so the candidate itself is not marked as
        // failed.
        if (detectorFailed) return null
        failed.add(candidate)
        // Prefer the load failure's cause over the slot's wrapper.
        lastError = "${candidate.id}: ${describe(e.cause ?: e)}"
      }
    }
    return null
  }

  /**
   * The slot's estimators were built from the detector, so they are released before the detector
   * closes.
   */
  override fun close() {
    slot.close()
    detector?.close()
    detector = null
  }

  val residentModel: PoseModel? get() = slot.residentKey

  /** False once the detector or the default model failed to load. */
  val isAvailable: Boolean get() = !detectorFailed && PoseModel.DEFAULT !in failed

  /**
   * Runs [block] with the requested [model] through [ResidentSlot.tryUse], falling back to the
   * default variant.
   */
  fun <R : Any> tryUse(model: PoseModel, block: (RtmPoseEstimator, PoseModel) -> R?): R? =
    withFallback(model) { m -> slot.tryUse(m) { block(it, m) } }

  /** Like [tryUse] but through [ResidentSlot.use]. */
  fun <R : Any> use(model: PoseModel, block: (RtmPoseEstimator, PoseModel) -> R?): R? =
    withFallback(model) { m -> slot.use(m) { block(it, m) } }
}
