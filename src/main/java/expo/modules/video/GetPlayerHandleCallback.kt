/*
 * Ignores its arguments and returns the handle held by the PlayerManager store.
 */
package expo.modules.video

import manager.PlayerManager

class GetPlayerHandleCallback : (Array<Any?>) -> Any? {
  override fun invoke(methodArguments: Array<Any?>): Any? {
    return PlayerManager.store().handle()
  }
}
