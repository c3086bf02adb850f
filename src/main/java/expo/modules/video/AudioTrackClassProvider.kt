/*
 * Supplies the reflected Kotlin type of a nullable AudioTrack each time it is invoked as a
 * function.
 */
package expo.modules.video

import expo.modules.video.records.AudioTrack
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AudioTrackClassProvider : () -> KType {
  override fun invoke(): KType = typeOf<AudioTrack?>()
}
