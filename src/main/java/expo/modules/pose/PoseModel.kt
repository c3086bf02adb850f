/*
 * Lists bundled pose variants, each pairing a stable id with its ONNX asset path.
 */
package expo.modules.pose

/**
 * Bundled pose variants, selectable per call.
 */
enum class PoseModel(val id: String, val asset: String) {
  RTMPOSE_S("rtmpose-s", "naap-pose/rtmpose-s-body7-256x192.onnx"),

  RTMPOSE_T("rtmpose-t", "naap-pose/rtmpose-t-body7-256x192.onnx");

  companion object {
    val DEFAULT = RTMPOSE_S

    /**
     * Returns null for an unknown id.
     */
    fun fromId(id: String): PoseModel? = entries.find { it.id == id }
  }
}
