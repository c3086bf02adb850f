package expo.modules.pose

import android.util.Log

/**
 * Diagnostics gate for pose logging.
 *
 * Off by default. Enable on demand:
 * ```
 * adb shell setprop log.tag.NaapPose DEBUG
 * ```
 */
internal object PoseLog {
  /** Log tag; also the property to set for [Log.isLoggable] (`log.tag.NaapPose`). */
  const val TAG = "NaapPose"

  fun enabled(): Boolean = Log.isLoggable(TAG, Log.DEBUG)

  /** Emits [message] through [Log.d] when [enabled]. */
  fun d(message: String) {
    // The message is built before this check, so costly messages should test [enabled] first.
    if (enabled()) Log.d(TAG, message)
  }
}
