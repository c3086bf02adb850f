/*
 * Casts the first argument to VideoPlayer and returns the value of its field() result; a wrong
 * argument type throws ClassCastException.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

class GetPlayerFieldCallback : (Array<Any?>) -> Any? {
  override fun invoke(methodArguments: Array<Any?>): Any? {
    val player = methodArguments[0] as VideoPlayer
    return player.field().value
  }
}
