package expo.modules.pose

import java.util.Locale

/**
 * Live throughput accounting, one report per [windowMs].
 *
 * Kept as a plain class with no Android dependencies; timestamps are passed in.
 */
class LiveStats(private val windowMs: Long = 1000L) {
    private var windowStart = -1L
    private var frames = 0
    private var updates = 0
    private var detections = 0
    private var costSumMs = 0.0
    private var paused = 0

    /** Count one frame. [nowMs] opens the window on first use. */
    fun frame(nowMs: Long) {
        if (windowStart < 0) windowStart = nowMs
        frames += 1
    }

    /** One processed update: its [costMs], and whether it ran with the detector. */
    fun update(costMs: Double, detected: Boolean) {
        updates += 1
        costSumMs += costMs
        if (detected) detections += 1
    }

    /** Count one frame paused for file analysis. */
    fun pausedForFileAnalysis() {
        paused += 1
    }

    /**
     * The finished window's report once [windowMs] has elapsed, else null.
     * Resets the counters. [suffix] ends the line.
     */
    fun lineIfDue(nowMs: Long, suffix: String): String? {
        val start = windowStart
        // No report until a frame has opened the window; updates alone never open it.
        if (start < 0 || nowMs - start < windowMs) return null
        // This is at least windowMs / 1000, so 30 frames in 1000 ms reads as 30.0 frames/s.
        val seconds = (nowMs - start) / 1000.0
        val averageMs = if (updates > 0) costSumMs / updates else 0.0
        val line = String.format(
            Locale.ROOT,
            "live: %.1f updates/s, %.1f camera frames/s, %.1f ms/update " +
                "(%d of %d with detector), %d frames paused for file analysis, %s",
            updates / seconds,
            frames / seconds,
            averageMs,
            detections,
            updates,
            paused,
            suffix,
        )
        // The next window opens at nowMs rather than waiting for the next frame.
        windowStart = nowMs
        frames = 0
        updates = 0
        detections = 0
        costSumMs = 0.0
        paused = 0
        return line
    }
}
