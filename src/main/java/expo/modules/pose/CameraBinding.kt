package expo.modules.pose

/**
 * Ordered camera binding attempts: with analysis and stabilization off first, then
 * without analysis, then with stabilization allowed and SD sizes permitted as the
 * last resort.
 */
internal object CameraBinding {
  /** Shortest acceptable frame side, in pixels. */
  const val MIN_SHORT_SIDE = 720

  data class Attempt(
    val withAnalysis: Boolean,
    val stabilizationOff: Boolean,
    val allowSd: Boolean,
  )

  /**
   * The list order is the fallback order, from the preferred setup to the most permissive.
   */
  val ATTEMPTS = listOf(
    Attempt(withAnalysis = true, stabilizationOff = true, allowSd = false),
    Attempt(withAnalysis = false, stabilizationOff = true, allowSd = false),
    Attempt(withAnalysis = false, stabilizationOff = false, allowSd = true),
  )
}
