package expo.modules.aruco

/**
 * A marker corner in frame pixels.
 */
data class Pt(val x: Double, val y: Double)
