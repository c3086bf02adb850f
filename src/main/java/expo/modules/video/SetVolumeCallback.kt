/*
 * Expects a VideoPlayer and then a Float, which must be a Float and not a Double. It applies the
 * volume to the player and then records the same value as the requested volume.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

class SetVolumeCallback : (Array<Any?>) -> Unit {
  override fun invoke(methodArguments: Array<Any?>) {
    val player = methodArguments[0]
    val newVolume = methodArguments[1] as Float
    (player as VideoPlayer).apply {
      setVolume(newVolume)
      setRequestedVolume(newVolume)
    }
  }
}
