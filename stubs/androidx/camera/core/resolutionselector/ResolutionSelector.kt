/*
 * Stand-in for CameraX's resolution selection (part of the CameraX stand-in): an aspect ratio and
 * a bound size that the stand-in camera's stream sizes are chosen by.
 */
package androidx.camera.core.resolutionselector

import android.util.Size

class AspectRatioStrategy private constructor(internal val ratio: Double) {
  companion object {
    /** 16:9 when the camera has such sizes, else any. */
    @JvmField
    val RATIO_16_9_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(16.0 / 9)
  }
}

class ResolutionStrategy(internal val boundSize: Size, @Suppress("UNUSED_PARAMETER") fallbackRule: Int) {
  companion object {
    /** The bound size, else the closest smaller size, else the closest larger one. */
    const val FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 2
  }
}

class ResolutionSelector private constructor(
  private val aspect: AspectRatioStrategy?,
  private val resolution: ResolutionStrategy?,
) {
  /** Picks one of the camera's [sizes] (sensor orientation, largest first). */
  internal fun choose(sizes: List<Size>): Size {
    val ratio = aspect?.ratio
    val shaped = sizes.filter { ratio == null || Math.abs(it.width.toDouble() / it.height - ratio) < 0.01 }
      .ifEmpty { sizes }
    val bound = resolution?.boundSize ?: return shaped.first()
    val area = bound.width.toLong() * bound.height
    return shaped.firstOrNull { it.width.toLong() * it.height <= area } ?: shaped.last()
  }

  class Builder {
    private var aspect: AspectRatioStrategy? = null
    private var resolution: ResolutionStrategy? = null

    fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = apply { aspect = strategy }

    fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { resolution = strategy }

    fun build() = ResolutionSelector(aspect, resolution)
  }
}
