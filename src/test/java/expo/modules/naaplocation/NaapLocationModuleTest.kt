/*
 * Drives NaapLocationModule's functions against Robolectric's shadow LocationManager and shadow
 * permission grants. call() starts a function at once but returns a thunk that reads the answer
 * later. Between the two, a test can enable providers, feed simulated fixes and advance the main
 * looper's clock. Grants that the module asks the user for come from userGrants, applied by the
 * HostPermissions callback when it runs. The tests cover permission status, choosing among cached
 * fixes by age and accuracy, and collecting live fixes until one is accurate enough or the timeout
 * passes.
 */
package expo.modules.naaplocation

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.os.SystemClock
import expo.modules.interfaces.permissions.HostPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NaapLocationModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val lm = shadowOf(app.getSystemService(LocationManager::class.java))
  private val main = shadowOf(Looper.getMainLooper())
  private var userGrants = emptyArray<String>()
  private val module = NaapLocationModule().apply {
    // The callback grants whatever userGrants holds when it runs. While userGrants is empty
    // nothing is granted, which makes requestPermission report denied.
    appContext = AppContext(app, HostPermissions(app) { shadowOf(app).grantPermissions(*userGrants) })
  }

  /** Calls [name] as the host does; the answer is read once the main looper has run. */
  private fun call(name: String, vararg args: Any): () -> JSONObject {
    var answer: Any? = null
    module.definition().functions[name]!!.call(args.toList(), object : Promise {
      override fun resolve(value: Any?) { answer = value }
      override fun reject(code: String, message: String?, cause: Throwable?) = throw AssertionError(message, cause)
    })
    // If the function has not resolved after the looper ran, answer is null and the cast fails the
    // test.
    return { main.idle(); JSONObject(answer as String) }
  }

  private fun fix(provider: String, accuracy: Float, ageS: Long, latitude: Double = 48.0) = Location(provider).apply {
    this.latitude = latitude
    longitude = 11.0
    this.accuracy = accuracy
    time = System.currentTimeMillis()
    // The fix is backdated on the elapsed-realtime clock; for example, ageS 20 places it
    // 20,000,000,000 ns before now.
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageS * 1_000_000_000
  }

  private fun JSONObject.summary() = if (getBoolean("ok")) "${getString("provider")} ${getDouble("accuracyM")}" else getString("reason")

  @Test
  fun getPermissionStatusFollowsGrants() {
    assertEquals("undetermined", call("getPermissionStatus")().getString("status"))
    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
    val coarse = call("getPermissionStatus")()
    assertEquals("granted false", "${coarse.getString("status")} ${coarse.getBoolean("precise")}")
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    assertEquals(true, call("getPermissionStatus")().getBoolean("precise"))
  }

  @Test
  fun requestPermissionReportsTheUsersAnswer() {
    assertEquals("denied", call("requestPermission")().getString("status"))
    userGrants = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    val granted = call("requestPermission")()
    assertEquals("granted true", "${granted.getString("status")} ${granted.getBoolean("precise")}")
  }

  @Test
  fun getLastKnownFixTakesTheBestFreshCachedFix() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    // Advances the clock first so that backdating fixes by up to 20 s does not reach before the
    // clock's start.
    main.idleFor(Duration.ofMinutes(5))
    lm.setProviderEnabled(GPS_PROVIDER, true)
    lm.setProviderEnabled(NETWORK_PROVIDER, true)
    lm.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 30f, ageS = 5))
    lm.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 10f, ageS = 20))
    // With a 60 s limit both fixes qualify and the 10 m network fix beats the 30 m GPS fix. A 10 s
    // limit drops the 20 s old network fix. A 1 s limit drops both, giving timeout.
    assertEquals("network 10.0", call("getLastKnownFix", 60_000.0)().summary())
    assertEquals("gps 30.0", call("getLastKnownFix", 10_000.0)().summary())
    assertEquals("timeout", call("getLastKnownFix", 1_000.0)().summary())
  }

  @Test
  fun getCurrentFixStopsAtAGoodFixOrTheTimeout() {
    // Nothing is granted yet, so the call ends before any provider is checked.
    assertEquals("no_permission", call("getCurrentFix", 5_000.0)().summary())
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    lm.setProviderEnabled(GPS_PROVIDER, false)
    lm.setProviderEnabled(NETWORK_PROVIDER, false)
    // With both providers off, the call reports disabled even though permission is granted.
    assertEquals("disabled", call("getCurrentFix", 5_000.0)().summary())

    lm.setProviderEnabled(GPS_PROVIDER, true)
    val good = call("getCurrentFix", 5_000.0)
    // Idling first lets the request register with the location manager before fixes are simulated.
    main.idle()
    lm.simulateLocation(fix(GPS_PROVIDER, 250f, ageS = 0))
    lm.simulateLocation(fix(GPS_PROVIDER, 80f, ageS = 0))
    lm.simulateLocation(fix(GPS_PROVIDER, 5f, ageS = 0))
    // The call stops at the first fix accurate enough: 250 m is not, 80 m is, so the later 5 m fix
    // is never used.
    assertEquals("gps 80.0", good().summary())

    val best = call("getCurrentFix", 5_000.0)
    main.idle()
    lm.simulateLocation(fix(GPS_PROVIDER, 300f, ageS = 0))
    lm.simulateLocation(fix(GPS_PROVIDER, 150f, ageS = 0))
    main.idleFor(Duration.ofSeconds(5))
    // Neither fix is good enough, so at the 5 s timeout the best one seen, 150 m, is returned.
    assertEquals("gps 150.0", best().summary())

    val none = call("getCurrentFix", 5_000.0)
    main.idleFor(Duration.ofSeconds(5))
    // With no fix at all, the timeout yields the timeout reason.
    assertEquals("timeout", none().summary())
  }
}
