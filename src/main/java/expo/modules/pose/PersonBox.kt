package expo.modules.pose

/** A detected person box; [score] is the detection confidence. */
data class PersonBox(
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val score: Float,
)
