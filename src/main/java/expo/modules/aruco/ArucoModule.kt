/*
 * Exposes an Expo module whose detectMarkers call scans a video file and returns a hand-built JSON
 * string rather than a map. On success the string is {"ok":true} with markers and timed samples.
 * On any thrown error it is {"ok":false} with the exception class and message, so JS never sees a
 * rejection.
 */
package expo.modules.aruco

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.pose.VideoDecoder

class ArucoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ArucoModule")

    Function("isAvailable") { true }

    AsyncFunction("detectMarkers") { path: String, options: Map<String, Any?> ->
      val maxFrames = (options["maxFrames"] as? Number)?.toInt() ?: 30
      try {
        val result = MarkerScan.scan(VideoDecoder.normalizePath(path), maxFrames)
        markersJson(result.markers, result.samples)
      } catch (e: Throwable) {
        errorJson("${e.javaClass.simpleName}: ${e.message ?: "detection failed"}")
      }
    }
  }
}

internal fun markersJson(markers: Collection<Marker>, samples: Collection<MarkerSample> = emptyList()): String {
  val sb = StringBuilder("{\"ok\":true,\"markers\":[")
  markers.forEachIndexed { i, m ->
    if (i > 0) sb.append(',')
    sb.append("{\"id\":").append(m.id).append(",\"corners\":[")
    m.corners.forEachIndexed { c, p ->
      if (c > 0) sb.append(',')
      sb.append("{\"x\":").append(num(p.x)).append(",\"y\":").append(num(p.y)).append('}')
    }
    sb.append("]}")
  }
  sb.append("],\"samples\":[")
  samples.forEachIndexed { i, s ->
    if (i > 0) sb.append(',')
    sb.append("{\"id\":").append(s.id).append(",\"ptsMs\":").append(num(s.ptsMs)).append(",\"corners\":[")
    s.corners.forEachIndexed { c, p ->
      if (c > 0) sb.append(',')
      sb.append("{\"x\":").append(num(p.x)).append(",\"y\":").append(num(p.y)).append('}')
    }
    sb.append("]}")
  }
  sb.append("]}")
  return sb.toString()
}

internal fun errorJson(message: String): String {
  val escaped = buildString(message.length) {
    // Quotes and backslashes are escaped and control characters below 0x20 become spaces, keeping
    // the message a valid JSON string.
    for (c in message) when (c) {
      '"' -> append("\\\"")
      '\\' -> append("\\\\")
      else -> append(if (c.code < 0x20) ' ' else c)
    }
  }
  return "{\"ok\":false,\"error\":\"" + escaped + "\"}"
}

private fun num(v: Double): String {
  // JSON has no literal for NaN or infinity, so those print as 0.
  if (!v.isFinite()) return "0"
  // Rounds to two decimals; e.g. 3.14159 → 314 → 3.14, while 3.001 → 300 → 3.0, which the next
  // line prints as "3".
  val r = Math.round(v * 100.0) / 100.0
  return if (r == Math.rint(r)) r.toLong().toString() else r.toString()
}
