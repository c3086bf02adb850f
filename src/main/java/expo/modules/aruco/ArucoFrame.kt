/*
 * Crops a rectangle out of a row-strided luma plane into a tightly packed width×height buffer,
 * runs native ArUco detection on it, and unpacks the flat float result into Marker objects. detect
 * chains cropLuma, ArucoNative.detect and markers, and returns the crop buffer so the caller can
 * pass it back as scratch on the next call. preferAruco merges ArUco results with QR results by
 * id.
 */
package expo.modules.aruco

object ArucoFrame {
  fun cropLuma(
    luma: ByteArray,
    stride: Int,
    validBytes: Int,
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    out: ByteArray,
  ): ByteArray {
    // Reuses out only when it is large enough; otherwise a new array is returned, so callers must
    // keep the returned buffer rather than out.
    val dst = if (out.size >= width * height) out else ByteArray(width * height)
    val src = minOf(validBytes, luma.size)
    for (row in 0 until height) {
      val from = (top + row) * stride + left
      val to = row * width
      // Rows reaching outside the readable bytes are zero-filled instead of copied; e.g. stride
      // 640, top 10, left 5 reads row 0 from offset 6405 and needs 6405+width ≤ src.
      if (from < 0 || from + width > src) {
        dst.fill(0, to, to + width)
      } else {
        System.arraycopy(luma, from, dst, to, width)
      }
    }
    return dst
  }

  fun detect(
    luma: ByteArray,
    stride: Int,
    validBytes: Int,
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    scratch: ByteArray,
  ): Pair<List<Marker>, ByteArray> {
    // When the library is missing or the size is empty, the caller's scratch is handed back
    // untouched.
    if (!ArucoNative.isLoaded || width <= 0 || height <= 0) return emptyList<Marker>() to scratch
    return try {
      val gray = cropLuma(luma, stride, validBytes, left, top, width, height, scratch)
      markers(ArucoNative.detect(gray, width, height)) to gray
    } catch (e: Throwable) {
      emptyList<Marker>() to scratch
    }
  }

  // Layout per marker: [id, x0,y0, x1,y1, x2,y2, x3,y3]; markers with non-finite corners are skipped.
  fun markers(flat: FloatArray): List<Marker> {
    val out = ArrayList<Marker>(flat.size / 9)
    var i = 0
    // Records are read 9 floats at a time; a trailing group shorter than 9 is ignored.
    while (i + 9 <= flat.size) {
      val corners = (0 until 4).map { Pt(flat[i + 1 + it * 2].toDouble(), flat[i + 2 + it * 2].toDouble()) }
      val finite = corners.isEmpty() || corners.all { it.x.isFinite() && it.y.isFinite() }
      if (finite) out.add(Marker(flat[i].toInt(), corners))
      i += 9
    }
    return out
  }

  // ArUco markers first, then QR markers whose id no ArUco marker already has.
  fun preferAruco(aruco: List<Marker>, qr: List<Marker>): List<Marker> {
    if (aruco.isEmpty()) return qr
    val seen = HashSet<Int>()
    for (m in aruco) seen.add(m.id)
    val merged = ArrayList<Marker>()
    for (m in qr) if (!seen.contains(m.id)) merged.add(m)
    return aruco + merged
  }
}
