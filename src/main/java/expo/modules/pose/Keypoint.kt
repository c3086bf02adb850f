package expo.modules.pose

/**
 * One COCO 17-keypoint: its index into [COCO17], position and score.
 */
data class Keypoint(
    val index: Int,
    val x: Float,
    val y: Float,
    val score: Float,
) {
    /**
     * Looked up on every read; index must be valid for COCO17.
     */
    val name: String
        get() = COCO17[index]
}
