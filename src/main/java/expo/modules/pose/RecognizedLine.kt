package expo.modules.pose

/**
 * One recognized line: the text plus its mean CTC confidence in [0, 1].
 */
data class RecognizedLine(
    val text: String,
    val confidence: Double,
)
