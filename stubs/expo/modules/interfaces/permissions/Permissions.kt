/*
 * Stand-in for the Expo runtime's permissions interfaces (the React Native host is not served
 * here). Only what the modules call; HostPermissions answers from the Android context's real
 * grant state.
 */
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }

class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean = true)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}

/**
 * Reports each permission as the context's grant state has it: granted, denied once asked,
 * undetermined before. Asking shows the request to [user], who grants or refuses on the device.
 */
class HostPermissions(
  private val context: Context,
  private val user: (Array<out String>) -> Unit = {}
) : Permissions {
  private val asked = HashSet<String>()

  override fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    responseListener.onResult(permissions.associateWith { p ->
      val granted = context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
      PermissionsResponse(
        when {
          granted -> PermissionsStatus.GRANTED
          p in asked -> PermissionsStatus.DENIED
          else -> PermissionsStatus.UNDETERMINED
        }
      )
    })
  }

  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    user(permissions)
    asked += permissions
    getPermissions(responseListener, *permissions)
  }
}
