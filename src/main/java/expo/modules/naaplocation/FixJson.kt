package expo.modules.naaplocation

import android.location.Location
import android.os.SystemClock
import org.json.JSONObject

/**
 * The JSON text every fix answer takes: `{"ok":true,…}` with the fix, or `{"ok":false,"reason":…}`
 * with one of `no_permission`, `disabled`, `timeout` or `error`.
 */
internal object FixJson {
  fun failure(reason: String): String =
    JSONObject()
      .put("ok", false)
      .put("reason", reason)
      .toString()

  /** Accuracy only when the fix has one; age against the monotonic boot clock (ms). */
  fun fix(location: Location): String {
    val json = JSONObject()
      .put("ok", true)
      .put("latitude", location.latitude)
      .put("longitude", location.longitude)
      .put("provider", location.provider ?: JSONObject.NULL)
      .put("timeMs", location.time)
      .put("ageMs", (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000)
    if (location.hasAccuracy()) json.put("accuracyM", location.accuracy.toDouble())
    return json.toString()
  }
}
