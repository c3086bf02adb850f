/*
 * Draws ArUco markers 3 and 17 into a white grayscale frame and checks that both detectors,
 * ArucoFrame.detect on the gray bytes and LiveMarkerScan.scanArgbMarkers on an ARGB copy, find
 * both ids with corners within 1.5 px of the drawn squares.
 */
package expo.modules.aruco

import expo.modules.pose.LiveMarkerScan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArucoNativeTest {
  /** Inner 4x4 bits of DICT_4X4_50 ids 3 and 17, row by row from the top-left (1 = white). */
  private val bits = mapOf(3 to 0x9946, 17 to 0x6600)

  @Test
  fun bothLibrariesFindTwoMarkersWithCorners() {
    assertTrue(ArucoNative.isLoaded)
    assertTrue(expo.modules.pose.ArucoNative.isLoaded)
    val w = 320
    val h = 200
    val gray = ByteArray(w * h) { 0xFF.toByte() }
    // Marker 3 at (40, 40) and marker 17 at (180, 60), 16 px cells, one black border cell.
    val at = mapOf(3 to (40 to 40), 17 to (180 to 60))
    for ((id, xy) in at) for (cy in 0 until 6) for (cx in 0 until 6) {
      val inner = cx in 1..4 && cy in 1..4
      // Inner cells read the mask from its top bit down: cell (1,1) reads bit 15 and cell (4,4)
      // reads bit 0. Border cells are never inner, so they stay black.
      val white = inner && (bits[id]!! shr (15 - (cy - 1) * 4 - (cx - 1))) and 1 == 1
      for (y in 0 until 16) for (x in 0 until 16) {
        gray[(xy.second + cy * 16 + y) * w + xy.first + cx * 16 + x] = if (white) 0xFF.toByte() else 0
      }
    }
    val expected = at.mapValues { (_, xy) ->
      val (x, y) = xy.first.toDouble() to xy.second.toDouble()
      // Corners run clockwise from the top-left; 6 cells of 16 px give a 96 px side, border
      // included.
      listOf(Pt(x, y), Pt(x + 96, y), Pt(x + 96, y + 96), Pt(x, y + 96))
    }

    // The call returns a pair; only its first part is checked. It is sorted by id so the
    // comparison does not depend on detection order.
    val found = ArucoFrame.detect(gray, w, gray.size, 0, 0, w, h, ByteArray(0)).first.sortedBy { it.id }
    assertEquals(listOf(3, 17), found.map { it.id })
    // Multiplying by 0x010101 copies the gray value into R, G and B, and the alpha is set to 0xFF;
    // for example, 0x00 becomes opaque black.
    val argb = IntArray(w * h) { (gray[it].toInt() and 0xFF) * 0x010101 or (0xFF shl 24) }
    val live = LiveMarkerScan.scanArgbMarkers(argb, w, h)
    assertEquals(listOf(3, 17), live.map { it.id })
    for (m in found) near(expected[m.id]!!, m.corners)
    // The live scan gives corners as a flat x0,y0,x1,y1,… array, regrouped here into four points.
    for (m in live) near(expected[m.id]!!, (0 until 4).map { Pt(m.corners[it * 2].toDouble(), m.corners[it * 2 + 1].toDouble()) })
  }

  private fun near(expected: List<Pt>, actual: List<Pt>) {
    for (i in 0 until 4) {
      assertEquals(expected[i].x, actual[i].x, 1.5)
      assertEquals(expected[i].y, actual[i].y, 1.5)
    }
  }
}
