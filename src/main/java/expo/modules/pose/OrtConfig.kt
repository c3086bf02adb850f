package expo.modules.pose

/**
 * ONNX Runtime session configuration. [threads] is the thread count for a session;
 * [xnnpack] opts into the XNNPACK execution provider.
 */
data class OrtConfig(
    val threads: Int,
    val xnnpack: Boolean = false,
)
