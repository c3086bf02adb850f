/*
 * Resets the PlayerManager store, ignores all arguments, and returns Unit as its result.
 */
package expo.modules.video

import manager.PlayerManager

class ResetPlayerCallback : (Array<Any?>) -> Any {
  override fun invoke(methodArguments: Array<Any?>): Any {
    PlayerManager.store().reset()
    return Unit
  }
}
