package expo.modules.naaplocation

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot venue fix on the main thread: subscribe, keep the most accurate fix seen,
 * stop at [GOOD_ACCURACY_M] or [timeoutMs], then report once.
 */
internal class SingleFix(
  private val lm: LocationManager,
  private val providers: List<String>,
  private val timeoutMs: Long,
  private val done: (String) -> Unit,
) : LocationListener {
  private val main = Handler(Looper.getMainLooper())
  private val finished = AtomicBoolean(false)
  private var best: Location? = null

  private fun finish(json: String) {
    // The good-fix path, the timeout and a failed subscription can each call finish; only the
    // first one reports, and later calls return here.
    if (!finished.compareAndSet(false, true)) return
    // Cancels the pending timeout so it cannot fire after an early finish.
    main.removeCallbacksAndMessages(null)
    // Failures while unsubscribing are ignored; the result is already decided.
    try {
      lm.removeUpdates(this)
    } catch (e: Exception) {
    }
    best = null // drop the reference once finished
    done(json)
  }

  // Callers check location permission before starting.
  @SuppressLint("MissingPermission")
  fun start() {
    main.post {
      // A failing subscription reports an error result instead of throwing.
      try {
        for (p in providers) {
          lm.requestLocationUpdates(p, 0L, 0f, this, Looper.getMainLooper())
        }
      } catch (e: SecurityException) {
        return@post finish(FixJson.failure("no_permission"))
      } catch (e: Exception) {
        return@post finish(FixJson.failure("error"))
      }
      // The timeout is armed only after every provider subscribed; a failed subscription has
      // already finished above.
      main.postDelayed(
        { finish((best?.let { FixJson.fix(it) }) ?: FixJson.failure("timeout")) },
        timeoutMs,
      )
    }
  }

  override fun onLocationChanged(location: Location) {
    // Updates already queued can still arrive after finish; they are ignored.
    if (finished.get()) return
    if (VenueFix.better(location, best)) best = location
    if (location.hasAccuracy() && location.accuracy <= GOOD_ACCURACY_M) {
      finish(FixJson.fix(location))
    }
  }

  override fun onProviderEnabled(provider: String) {}

  override fun onProviderDisabled(provider: String) {}

  @Deprecated("Deprecated in API — no-op fallback for API < 29")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
