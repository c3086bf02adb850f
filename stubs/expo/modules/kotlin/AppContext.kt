/*
 * Stand-in for the Expo runtime's app context: the Android context, the permissions and the
 * current activity the host hands its modules, plus where the views' events go.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.interfaces.permissions.Permissions

class AppContext(
  val reactContext: Context?,
  val permissions: Permissions?,
  var currentActivity: Activity? = null,
  val onViewEvent: (view: View, name: String, payload: Any?) -> Unit = { _, _, _ -> }
) {
  val androidContext: Context? get() = reactContext
}
