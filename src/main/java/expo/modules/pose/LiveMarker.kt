package expo.modules.pose

import kotlin.math.abs

/** Shoelace area — select the largest duplicate when marker ids collide. */
class LiveMarker(val id: Int, val corners: FloatArray) {
    /**
     * Corners are four x,y pairs in order around the quad. abs gives the same area for either
     * winding.
     */
    val area: Double
        get() {
            var sum = 0.0
            for (i in 0..3) {
                val next = (i + 1) % 4
                sum += corners[i * 2].toDouble() * corners[next * 2 + 1] -
                    corners[next * 2].toDouble() * corners[i * 2 + 1]
            }
            return abs(sum) / 2.0
        }
}
