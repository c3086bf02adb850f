package expo.modules.aruco

import com.google.zxing.PlanarYUVLuminanceSource
import expo.modules.pose.LiveMarkerScan
import expo.modules.pose.VideoDecoder

/**
 * Marker detection over a video file: ArUco markers from the native detector and numeric `NAAP:`
 * QR codes, found in each decoded frame's luma. ArUco wins when both find the same id.
 */
object MarkerScan {
  class Result(val markers: List<Marker>, val samples: List<MarkerSample>)

  /**
   * Scans the first [maxFrames] frames of the video at [path]. Every sighting becomes a sample
   * stamped with its frame time; per id the marker with the largest area is kept. Corners are in
   * the decoded frame's pixels.
   */
  fun scan(path: String, maxFrames: Int): Result {
    val byId = sortedMapOf<Int, Marker>()
    val samples = ArrayList<MarkerSample>()
    var frames = 0
    var scratch = ByteArray(0)
    VideoDecoder.decode(path, { frames < maxFrames }, 0L, Long.MAX_VALUE) { ptsUs, planes ->
      frames++
      val (aruco, gray) = ArucoFrame.detect(
          planes.y, planes.yRowStride, planes.y.size,
          planes.cropLeft, planes.cropTop, planes.width, planes.height, scratch)
      scratch = gray
      val luma = PlanarYUVLuminanceSource(
          planes.y, planes.yRowStride, planes.y.size / planes.yRowStride,
          planes.cropLeft, planes.cropTop, planes.width, planes.height, false)
      val qr = LiveMarkerScan.scanMarkers(luma).map { m ->
        Marker(m.id, (0 until 4).map { Pt(m.corners[it * 2].toDouble(), m.corners[it * 2 + 1].toDouble()) })
      }
      for (m in ArucoFrame.preferAruco(aruco, qr)) {
        samples.add(MarkerSample(m.id, ptsUs / 1000.0, m.corners))
        // On a tie, the marker already stored is kept.
        val kept = byId[m.id]
        if (kept == null || m.area > kept.area) byId[m.id] = m
      }
    }
    return Result(byId.values.toList(), samples)
  }
}
