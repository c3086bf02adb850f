/*
 * Initializes PlayerManager, whether it is called through run() or invoked as a function.
 */
package expo.modules.video

import manager.PlayerManager

internal class InitCallback : () -> Unit {
  fun run() {
    PlayerManager.initialize()
  }

  override operator fun invoke() = run()
}
