/*
 * Pairs a marker id with its corners; area applies the shoelace formula to the first four corners.
 */
package expo.modules.aruco

import kotlin.math.abs

data class Marker(val id: Int, val corners: List<Pt>) {
  val area: Double
    get() {
      var sum = 0.0
      for (i in 0 until 4) {
        val a = corners[i]
        val b = corners[(i + 1) % 4]
        sum += a.x * b.y - b.x * a.y
      }
      return abs(sum) / 2.0
    }
}
