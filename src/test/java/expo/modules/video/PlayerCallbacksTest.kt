/*
 * Checks the player callbacks in one pass: the getters that read a VideoPlayer's fields, the
 * volume setter, the PlayerManager cycle of init, reset and shutdown, and the Kotlin types
 * returned by the class providers.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer
import expo.modules.video.records.AudioTrack
import expo.modules.video.records.SubtitleTrack
import manager.PlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.reflect.typeOf

@RunWith(RobolectricTestRunner::class)
class PlayerCallbacksTest {
  @Test
  fun callbacksReadAndChangeThePlayerAndTheManager() {
    val track = AudioTrack()
    val player = VideoPlayer("info", "option", "state", "status", track)
    val getters = listOf(GetPlayerInfoCallback(), GetPlayerOptionCallback(), GetPlayerStateCallback(), GetPlayerStatusCallback(), GetPlayerTrackCallback())
    // Each getter reads the player from the first slot of its argument array.
    assertEquals(listOf("info", "option", "state", "status", track), getters.map { it(arrayOf(player)) })

    SetVolumeCallback()(arrayOf(player, 0.5f))
    assertEquals(listOf(0.5f, 0.5f), listOf(GetPlayerFieldCallback()(arrayOf(player)), GetPlayerSettingCallback()(arrayOf(player))))
    // Passing a Double where a Float is expected makes the setter throw ClassCastException.
    assertThrows(ClassCastException::class.java) { SetVolumeCallback()(arrayOf(player, 0.25)) }

    InitCallback()()
    PlayerManager.store().add(player)
    val handle = GetPlayerHandleCallback()(emptyArray())
    // Reset returns Unit and empties the store that was filled just above.
    assertEquals(Unit, ResetPlayerCallback()(emptyArray()))
    assertTrue(PlayerManager.store().isEmpty())
    ShutdownCallback()()
    // After shutdown, the handle getter throws until InitCallback runs again. A fresh init then
    // yields a different handle.
    assertThrows(IllegalStateException::class.java) { GetPlayerHandleCallback()(emptyArray()) }
    InitCallback()()
    assertNotEquals(handle, GetPlayerHandleCallback()(emptyArray()))
    ShutdownCallback()()

    // Each provider must equal the typeOf of its class, nullable for the two track types.
    assertEquals(
      listOf(typeOf<VideoPlayer>(), typeOf<AudioTrack?>(), typeOf<SubtitleTrack?>(), typeOf<Double>()),
      listOf(VideoPlayerClassProvider(), AudioTrackClassProvider(), SubtitleTrackClassProvider(), DoubleClassProvider()),
    )
  }
}
