/*
 * Exposes location permission checks and position fixes to JavaScript as an Expo module named
 * NaapLocation. The two permission functions query or request fine and coarse location through the
 * app's permissions service, then resolve with the JSON string that permissionJson builds. The two
 * fix functions hand the React context and the system LocationManager to VenueFix. A missing
 * context or a thrown error is turned into a resolved failure value instead of a rejected promise.
 */
package expo.modules.naaplocation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class NaapLocationModule : Module() {

  companion object {
    private val LOCATION_PERMISSIONS = arrayOf(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
    )
  }

  private fun locationManager(ctx: Context): LocationManager =
    ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  override fun definition() = ModuleDefinition {
    Name("NaapLocation")

    AsyncFunction("getPermissionStatus") { promise: Promise ->
      val permissions = appContext.permissions
      // With no permissions service, permissionJson gets null and relies only on live self-checks,
      // so the status can still come out "granted".
      if (permissions === null) {
        promise.resolve(permissionJson(null))
      } else {
        permissions.getPermissions(
          PermissionsResponseListener { result -> promise.resolve(permissionJson(result)) },
          *LOCATION_PERMISSIONS
        )
      }
    }

    AsyncFunction("requestPermission") { promise: Promise ->
      val permissions = appContext.permissions
      if (permissions === null) {
        promise.resolve(permissionJson(null))
      } else {
        permissions.askForPermissions(
          PermissionsResponseListener { result -> promise.resolve(permissionJson(result)) },
          *LOCATION_PERMISSIONS
        )
      }
    }

    // maxAgeMs arrives from JavaScript as a Double and is truncated by toLong. The fix is returned
    // directly, whereas getCurrentFix resolves the promise through a callback.
    AsyncFunction("getLastKnownFix") { maxAgeMs: Double ->
      val ctx = appContext.reactContext ?: return@AsyncFunction FixJson.failure("error")
      try {
        VenueFix.lastKnown(ctx, locationManager(ctx), maxAgeMs.toLong())
      } catch (e: Throwable) {
        FixJson.failure("error")
      }
    }

    AsyncFunction("getCurrentFix") { maxAgeMs: Double, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx === null) {
        promise.resolve(FixJson.failure("error"))
        return@AsyncFunction
      }
      try {
        // For example, a requested 500 becomes 1000 and 300000 becomes 120000 after coerceIn.
        val maxMs = maxAgeMs.toLong()
        VenueFix.current(
          ctx,
          locationManager(ctx),
          maxMs.coerceIn(1000L, 120000L)
        ) { json -> promise.resolve(json) }
      } catch (e: Throwable) {
        promise.resolve(FixJson.failure("error"))
      }
    }
  }

  fun permissionJson(result: Map<String, PermissionsResponse>?): String {
    val ctx = appContext.reactContext
    val fine = result?.get(Manifest.permission.ACCESS_FINE_LOCATION)
    val coarse = result?.get(Manifest.permission.ACCESS_COARSE_LOCATION)
    // Precise counts as granted if either the listener result or a live self-check says so; with
    // no context the PERMISSION_DENIED fallback never equals PERMISSION_GRANTED.
    val preciseGranted = fine?.status === PermissionsStatus.GRANTED ||
      (ctx?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ?: PackageManager.PERMISSION_DENIED) == PackageManager.PERMISSION_GRANTED
    // Coarse access counts too, so anyGranted can be true while precise stays false.
    val anyGranted = preciseGranted ||
      coarse?.status === PermissionsStatus.GRANTED ||
      (ctx?.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ?: PackageManager.PERMISSION_DENIED) == PackageManager.PERMISSION_GRANTED
    // A null entry is never UNDETERMINED. So with a null result and no self-granted permission,
    // the status is "denied" rather than "undetermined".
    val status =
      if (anyGranted) "granted"
      else if (fine?.status !== PermissionsStatus.UNDETERMINED && coarse?.status !== PermissionsStatus.UNDETERMINED) "denied"
      else "undetermined"
    // Asking again only makes sense while precise location is not yet granted.
    val canAskAgain = !preciseGranted && (fine?.canAskAgain == true || coarse?.canAskAgain == true)
    // Holds a Boolean, or JSONObject.NULL when there is no context or the query throws, so the key
    // is written as a JSON null.
    val servicesEnabled: Any =
      try { ctx?.let { locationManager(it).isLocationEnabled() } ?: JSONObject.NULL } catch (e: Throwable) { JSONObject.NULL }
    return JSONObject()
      .put("status", status)
      .put("precise", preciseGranted)
      .put("canAskAgain", canAskAgain)
      .put("servicesEnabled", servicesEnabled)
      .toString()
  }
}
