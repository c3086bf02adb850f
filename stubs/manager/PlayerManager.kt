/*
 * Stand-in for the video-player library's PlayerManager, with only the members the callbacks in
 * expo.modules.video call.
 */
package manager

import expo.modules.video.player.VideoPlayer

/** Keeps one store of players from [initialize] until [shutdown]. */
object PlayerManager {
  private var store: Store? = null
  private var lastHandle = 0

  /** Opens a store under a new handle; a store already open stays as it is. */
  @Synchronized
  fun initialize() {
    if (store == null) store = Store(++lastHandle)
  }

  @Synchronized
  fun shutdown() {
    store = null
  }

  @Synchronized
  fun store(): Store = store ?: throw IllegalStateException("PlayerManager is not initialized")

  /** The players the manager keeps; [handle] tells this store from earlier ones. */
  class Store(private val handle: Int) : ArrayList<VideoPlayer>() {
    fun handle(): Int = handle

    fun reset() = clear()
  }
}
