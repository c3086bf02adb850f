package expo.modules.naaplocation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock

/**
 * Current and last-known user fixes: take the most accurate fresh fix from a short
 * burst of live providers, stop once accuracy is good enough, and never return a
 * cached fix older than the given maximum age.
 */
internal object VenueFix {
  /** Age of a provider fix against the monotonic boot clock (ms). */
  private fun ageMs(loc: Location): Long =
    (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000

  /**
   * A provider the device doesn't list, or one whose query throws, counts as disabled.
   */
  private fun enabled(lm: LocationManager, provider: String): Boolean = try {
    provider in lm.allProviders && lm.isProviderEnabled(provider)
  } catch (e: Exception) {
    false
  }

  private fun granted(ctx: Context, permission: String): Boolean =
    ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  private fun hasPermission(ctx: Context): Boolean =
    granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ||
      granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

  /** GPS needs FINE; network also works under COARSE-only. */
  private fun providers(ctx: Context, lm: LocationManager): List<String> {
    val fine = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
    val coarse = granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
    return buildList {
      if (fine && enabled(lm, LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
      if ((fine || coarse) && enabled(lm, LocationManager.NETWORK_PROVIDER)) {
        add(LocationManager.NETWORK_PROVIDER)
      }
    }
  }

  /** The more accurate fix wins; a fix with accuracy beats one without; otherwise the newer one. */
  internal fun better(a: Location, b: Location?): Boolean {
    if (b == null) return true
    return when {
      a.hasAccuracy() && b.hasAccuracy() -> a.accuracy < b.accuracy
      // Exactly one fix has accuracy here, and that one wins.
      a.hasAccuracy() != b.hasAccuracy() -> a.hasAccuracy()
      else -> a.elapsedRealtimeNanos > b.elapsedRealtimeNanos
    }
  }

  fun current(
    ctx: Context,
    lm: LocationManager,
    timeoutMs: Long,
    done: (String) -> Unit,
  ) {
    // done runs on the caller's thread here, but later on the main thread through SingleFix.
    if (!hasPermission(ctx)) return done(FixJson.failure("no_permission"))
    val ps = providers(ctx, lm)
    // Permission without any enabled provider reports "disabled" synchronously and subscribes to
    // nothing.
    if (ps.isEmpty()) return done(FixJson.failure("disabled"))
    SingleFix(lm, ps, timeoutMs, done).start()
  }

  /** Best cached fix no older than [maxAgeMs]; else a "timeout" failure. */
  fun lastKnown(ctx: Context, lm: LocationManager, maxAgeMs: Long): String {
    if (!hasPermission(ctx)) return FixJson.failure("no_permission")
    val ps = buildList {
      addAll(providers(ctx, lm))
      // The passive provider is added only under FINE and only for cached fixes, never for live
      // updates.
      if (granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION) &&
        LocationManager.PASSIVE_PROVIDER in lm.allProviders
      ) {
        add(LocationManager.PASSIVE_PROVIDER)
      }
    }
    // A fix more than 30 s newer wins outright; within 30 s of each other,
    // accuracy picks the winner.
    var best: Location? = null
    ps.forEach { p ->
      val loc = try {
        lm.getLastKnownLocation(p)
      } catch (e: Exception) {
        null
      }
      // 30_000_000_000 ns is 30 s. For example, if best is 10 m at t=0, a 200 m fix at t=40 s
      // replaces it, but a 200 m fix at t=10 s does not.
      if (loc != null && ageMs(loc) <= maxAgeMs && (
          best == null ||
            loc.elapsedRealtimeNanos > best!!.elapsedRealtimeNanos + 30_000_000_000L ||
            (
              kotlin.math.abs(
                loc.elapsedRealtimeNanos - best!!.elapsedRealtimeNanos,
              ) <= 30_000_000_000L && better(loc, best)
              )
          )
      ) {
        best = loc
      }
    }
    return best?.let { FixJson.fix(it) } ?: FixJson.failure("timeout")
  }
}

/** [VenueFix.current] stops early once a fix is at least this accurate. */
internal const val GOOD_ACCURACY_M = 100f
