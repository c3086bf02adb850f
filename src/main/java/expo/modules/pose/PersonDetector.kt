package expo.modules.pose

import ai.onnxruntime.OrtSession

/**
 * A held detector session (open once, detect per frame). [config] records the
 * thread/provider settings it was created with.
 *
 * When [config] asks for XNNPACK, a session with it is tried first and plain CPU is
 * the fallback; [executionProvider] reports whichever is actually live.
 */
class PersonDetector(
    model: ByteArray,
    val config: OrtConfig,
) : AutoCloseable {

    /** The execution provider actually backing this detector: "xnnpack" or "cpu". */
    val executionProvider: String

    internal val session: OrtSession

    init {
        var xnn: OrtSession? = null
        if (config.xnnpack) {
            try {
                xnn = RtmPoseEstimator.createSession(model, config, true)
            } catch (e: Exception) {
                // Runtime without XNNPACK — falls back to plain CPU below.
            }
        }
        // The provider follows whether an XNNPACK session was actually created, so a silent
        // fallback reports "cpu".
        executionProvider = if (xnn != null) "xnnpack" else "cpu"
        // If the CPU session also fails, construction throws. There is no XNNPACK session to close
        // in that case.
        session = xnn ?: RtmPoseEstimator.createSession(model, config, false)
    }

    override fun close() = session.close()
}
