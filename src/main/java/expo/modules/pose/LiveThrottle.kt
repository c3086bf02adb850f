package expo.modules.pose

import kotlin.math.ceil

/**
 * Pacing for a live frame pipeline: decides when a new frame may start, given how long
 * earlier frames took to process.
 *
 * Two limits apply:
 *  - [minGapMs] is the floor between frame starts, however fast processing is.
 *  - The gap grows with the measured cost so that processing takes at most [maxDuty] of the
 *    pipeline's time. The cost is smoothed with an exponential moving average, so a single
 *    slow frame moves the gap only a little.
 *
 * Time arrives as an argument instead of being read from the clock, so the decision depends
 * only on the calls that preceded it.
 *
 * Non-finite or negative costs are not real measurements and are ignored.
 */
class LiveThrottle(private val minGapMs: Long = MIN_GAP_MS, private val maxDuty: Double = MAX_DUTY) {

    private var lastStartMs: Long? = null
    /**
     * A negative value means no cost has been measured yet. Negative costs are rejected in
     * finished, so a real average never drops below zero.
     */
    private var costEmaMs = -1.0

    /** Current spacing between frame starts; the floor until a cost has been measured. */
    var gapMs: Long = minGapMs
        private set

    init {
        require(minGapMs >= 0) { "minGapMs must be >= 0, got $minGapMs" }
        require(maxDuty > 0 && maxDuty <= 1) { "maxDuty must be in (0, 1], got $maxDuty" }
    }

    /**
     * May a frame that arrives at [nowMs] start?
     *
     * Always yes before the first start; afterwards once [SLACK] of the current gap has passed
     * since the last start.
     */
    fun ready(nowMs: Long): Boolean {
        val last = lastStartMs ?: return true

        // With SLACK 0.9 and a 100 ms gap, a frame 90 ms after the last start already passes, so a
        // frame arriving slightly early is not dropped.
        return nowMs - last >= gapMs * SLACK
    }

    /** A frame was handed to the pipeline at [nowMs]. */
    fun started(nowMs: Long) {
        lastStartMs = nowMs
    }

    /**
     * A frame has now fully left the pipeline, costing [costMs] of processing.
     *
     * The first cost seeds the average; later ones are blended in with weight [EMA_WEIGHT].
     * The gap is the smoothed cost divided by [maxDuty], never below the floor.
     */
    fun finished(costMs: Double) {
        if (!costMs.isFinite() || costMs < 0) return
        // Example: with an average of 40 ms and a new cost of 90 ms, the average becomes 40 + 0.2
        // × 50 = 50 ms.
        costEmaMs = if (costEmaMs < 0) costMs else costEmaMs + EMA_WEIGHT * (costMs - costEmaMs)
        // Example: an average of 60 ms gives a gap of ceil(60 / 0.6) = 100 ms. An average of 30 ms
        // gives 50 ms, which is raised to the 66 ms floor.
        gapMs = maxOf(minGapMs, ceil(costEmaMs / maxDuty).toLong())
    }

    companion object {
        const val MIN_GAP_MS = 66L
        const val MAX_DUTY = 0.6
        const val SLACK = 0.9
        private const val EMA_WEIGHT = 0.2
    }
}
