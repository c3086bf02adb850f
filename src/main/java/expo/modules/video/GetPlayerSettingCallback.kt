/*
 * Casts the first argument to VideoPlayer and returns its setting(); any further arguments are
 * ignored.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

class GetPlayerSettingCallback : (Array<Any?>) -> Any? {
  override fun invoke(methodArguments: Array<Any?>): Any? {
    val player = methodArguments[0] as VideoPlayer
    return player.setting()
  }
}
