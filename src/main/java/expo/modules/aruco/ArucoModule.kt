package expo.modules.aruco

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.URI

class ArucoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ArucoModule")

    Function("isAvailable") { true }

    AsyncFunction("detectMarkers") { path: String, options: Map<String, Any?> ->
      val maxFrames = (options["maxFrames"] as? Number)?.toInt() ?: 30
      try {
        val result = MarkerScan.scan(normalizePath(path), maxFrames)
        markersJson(result.markers, result.samples)
      } catch (e: Throwable) {
        // Failures resolve as an ok:false JSON string rather than rejecting the promise.
        errorJson("${e.javaClass.simpleName}: ${e.message ?: "detection failed"}")
      }
    }
  }

  private fun normalizePath(path: String): String {
    if (!path.startsWith("file://")) return path
    return try {
      // URI parsing decodes percent-escapes. If parsing fails, only the scheme prefix is stripped.
      URI(path).path ?: path.removePrefix("file://")
    } catch (e: Exception) {
      path.removePrefix("file://")
    }
  }
}
