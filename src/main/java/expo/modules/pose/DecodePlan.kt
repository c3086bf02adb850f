package expo.modules.pose

/**
 * Bitmap decode policy: picks a `BitmapFactory.Options.inSampleSize` for decoding a region.
 */
object DecodePlan {

  /**
   * Largest power-of-two sample size (below 4096) that still leaves [regionW] x [regionH]
   * at [minOutW] x [minOutH] or more, then raised further until the decoded bitmap has
   * at most [maxPixels] pixels. Always at least 1.
   */
  fun sampleSize(regionW: Int, regionH: Int, minOutW: Int, minOutH: Int, maxPixels: Long): Int {
    require(regionW > 0 && regionH > 0) { "empty region ${regionW}x$regionH" }
    var sample = 1
    // For example, a 4000x3000 region with a 1000x750 minimum gives 2, then 4; 8 would leave 500
    // wide, so this stops at 4.
    while (sample < 4096 &&
      regionW / (sample * 2) >= minOutW && regionH / (sample * 2) >= minOutH
    ) {
      sample *= 2
    }
    // The pixel cap takes priority and may leave the output below the minimum size.
    while (sample < 4096 && regionW.toLong() / sample * (regionH.toLong() / sample) > maxPixels) {
      sample *= 2
    }
    return sample
  }

}
