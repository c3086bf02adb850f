package expo.modules.pose

/** A guide line segment; coordinates are normalised to the frame (0..1). */
internal data class GuideLine(val x0: Double, val y0: Double, val x1: Double, val y1: Double)
