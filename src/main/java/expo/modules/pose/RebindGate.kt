package expo.modules.pose

/**
 * Latches a single in-flight rebind.
 */
internal class RebindGate {
    private var pending = false

    /** True when a rebind must be started now, false when one is already running. */
    fun request(takeRunning: Boolean): Boolean {
        // A later call with false clears a latched true.
        pending = takeRunning
        return !takeRunning
    }

    /** Returns and clears the latch. */
    fun takeFinished(): Boolean {
        val was = pending
        pending = false
        return was
    }
}
