package expo.modules.pose

/**
 * Frame decimation by presentation timestamp.
 *
 * The caller asks [wants] once per frame and skips the frames that are not wanted; for every
 * frame it does deliver it calls [analysed], which becomes the reference for the next decision.
 * Timestamps are in milliseconds.
 *
 * The minimum gap is slightly SHORTER than exact decimation at [maxFps] (see [SLACK]), so small
 * timestamp jitter does not drop a frame that sits close to the nominal interval.
 */
class FrameDecimator(maxFps: Double?) {

  /**
   * For example, maxFps 30 gives 0.9 × 1000 / 30 = 30 ms instead of 33.3 ms. A null, zero,
   * negative or NaN maxFps gives 0, and then every frame is wanted.
   */
  private val minGapMs: Double =
    if (maxFps != null && maxFps > 0) SLACK * 1000.0 / maxFps else 0.0

  // Start an unbounded distance behind so the first frame is always wanted.
  private var lastMs: Double = Double.NEGATIVE_INFINITY

  /**
   * Whether the frame stamped [ptsMs] should be delivered. The first frame is always wanted;
   * after that a frame must sit at least [minGapMs] after the last one kept. Does not mark the
   * frame as delivered — pair every `true` with an [analysed] call once the bytes exist.
   */
  fun wants(ptsMs: Double): Boolean = minGapMs <= 0 || ptsMs - lastMs >= minGapMs

  /** Mark [ptsMs] as delivered, so it becomes the reference point the next [wants] measures from. */
  fun analysed(ptsMs: Double) {
    // Any value is accepted. If a later frame is stamped before it, that frame's gap is negative
    // and wants refuses it.
    lastMs = ptsMs
  }

  companion object {
    /** Fraction of the nominal frame gap that already counts as a long enough gap. */
    const val SLACK = 0.9
  }
}
