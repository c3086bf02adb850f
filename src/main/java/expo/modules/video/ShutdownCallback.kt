/*
 * Shuts PlayerManager down, whether it is called through run() or invoked as a function.
 */
package expo.modules.video

import manager.PlayerManager

internal class ShutdownCallback : () -> Unit {
  fun run() {
    PlayerManager.shutdown()
  }

  override operator fun invoke() = run()
}
