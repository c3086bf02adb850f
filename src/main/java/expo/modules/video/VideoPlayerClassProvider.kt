/*
 * Supplies the reflected Kotlin type of non-null VideoPlayer each time it is invoked as a
 * function.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VideoPlayerClassProvider : () -> KType {
  override fun invoke(): KType = typeOf<VideoPlayer>()
}
