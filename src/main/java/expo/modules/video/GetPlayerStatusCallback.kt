/*
 * Casts the first argument to VideoPlayer and returns its status(); any further arguments are
 * ignored.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

class GetPlayerStatusCallback : (Array<Any?>) -> Any? {
  override fun invoke(methodArguments: Array<Any?>): Any? {
    val player = methodArguments[0] as VideoPlayer
    return player.status()
  }
}
