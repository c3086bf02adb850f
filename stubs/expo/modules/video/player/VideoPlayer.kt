/*
 * Stand-in for the video-player library's player, with only the members the callbacks in
 * expo.modules.video call (no registry serves the library in a form that builds here).
 */
package expo.modules.video.player

import expo.modules.video.records.AudioTrack

/**
 * A player keeps what it was made with and what is set on it, and each getter returns that:
 * [field] holds the live volume, [setting] the volume last requested for it. Both start at full.
 */
class VideoPlayer(
  private val info: Any?,
  private val option: Any?,
  private val state: Any?,
  private val status: Any?,
  private val track: AudioTrack?,
) {
  /** A value that changes while its holder stays the same. */
  class Field<T>(var value: T)

  private val volume = Field(1f)
  private var requestedVolume = 1f

  fun setVolume(volume: Float) {
    this.volume.value = volume
  }

  fun setRequestedVolume(volume: Float) {
    requestedVolume = volume
  }

  fun field(): Field<Float> = volume

  fun setting(): Float = requestedVolume

  fun info(): Any? = info

  fun option(): Any? = option

  fun state(): Any? = state

  fun status(): Any? = status

  fun track(): AudioTrack? = track
}
