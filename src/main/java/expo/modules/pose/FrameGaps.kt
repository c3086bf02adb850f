package expo.modules.pose

import java.util.Locale

/**
 * Summary of a burst's inter-frame gaps.
 */
internal object FrameGaps {
  /**
   * One-line summary of frame timestamps (ms): frame count and span, the measured fps, the
   * median gap, the worst gap, and how many gaps break the 1.5× median line. Non-finite
   * timestamps are ignored; the rest are sorted before the gaps are taken.
   */
  fun summary(ptsMs: List<Double>): String {
    val finite = ptsMs.filter { it.isFinite() }.sorted()
    if (finite.size < 2) return "${finite.size} frames"
    val gaps = (1 until finite.size).map { finite[it] - finite[it - 1] }
    // With an even count this takes the upper middle, so gaps 10, 20, 30, 40 give 30.
    val median = gaps.sorted()[gaps.size / 2]
    val span = finite.last() - finite.first()
    // For example, 31 frames over 1000 ms give 30 fps. Identical timestamps give a span of 0 and
    // report 0 fps.
    val fps = if (span > 0) (finite.size - 1) * 1000.0 / span else 0.0
    // With a median of 0, every positive gap counts as a stall.
    val stalls = gaps.count { it > 1.5 * median }
    return "%d frames over %.2f s (%.2f fps), median gap %.1f ms, max gap %.1f ms, %d gaps > 1.5x median"
      .format(Locale.ROOT, finite.size, span / 1000.0, fps, median, gaps.max(), stalls)
  }
}
