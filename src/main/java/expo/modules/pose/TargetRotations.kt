/*
 * Tracks a display rotation and a video rotation that agree except during a take. Callers report
 * each change with the take's running state, then call takeFinished when the take ends so that
 * video catches up.
 */
package expo.modules.pose

/**
 * Display rotation and the rotation of the current video, tracked separately.
 *
 * [display] always follows the latest rotation seen. [video] follows [display] only while no take
 * is running; [takeFinished] brings it up to date once a take ends.
 */
class TargetRotations(initial: Int = 0) {
  /** Normalised display rotation of the live preview. */
  var display: Int = normalise(initial)
    private set

  /** Normalised rotation of the current video. */
  var video: Int = display
    private set

  /**
   * Record a rotation change. [display] always takes the new value; [video] follows only when
   * [takeRunning] is false. Returns whether either value changed.
   */
  fun displayChanged(rotation: Int, takeRunning: Boolean): Boolean {
    val n = normalise(rotation)
    val before = display to video
    display = n
    // Example: both values are 1, a take is running and rotation 2 arrives: display becomes 2,
    // video stays 1, and the call returns true.
    if (!takeRunning) video = n
    return (display to video) != before
  }

  /**
   * A take ended: if the display moved while it ran, [video] follows now. Returns whether [video]
   * moved.
   */
  fun takeFinished(): Boolean {
    if (video == display) return false
    video = display
    return true
  }

  companion object {
    /**
     * Anything outside 0..3, such as 4 or -1, becomes 0.
     */
    fun normalise(rotation: Int): Int = if (rotation in 0..3) rotation else 0
  }
}
