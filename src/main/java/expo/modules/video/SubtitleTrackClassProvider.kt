/*
 * Supplies the reflected Kotlin type of a nullable SubtitleTrack each time it is invoked as a
 * function.
 */
package expo.modules.video

import expo.modules.video.records.SubtitleTrack
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SubtitleTrackClassProvider : () -> KType {
  override fun invoke(): KType = typeOf<SubtitleTrack?>()
}
