/*
 * Part of the stand-in for the device's media framework (MediaExtractor, MediaCodec and
 * MediaMetadataRetriever as Robolectric shadows over JCodec): opening an MP4 file and reading its
 * video track's display rotation, shared by the shadows.
 */
package naap.host.media

import java.io.File
import java.io.IOException
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.boxes.TrakBox
import org.jcodec.containers.mp4.demuxer.MP4Demuxer

/** A demuxer over [path]; a missing file or one that is not an MP4 movie fails like the device. */
internal fun openMp4(path: String): MP4Demuxer {
  val channel = NIOUtils.readableChannel(File(path))
  return try {
    MP4Demuxer.createMP4Demuxer(channel)
  } catch (e: Exception) {
    channel.close()
    throw IOException("Failed to instantiate extractor.", e)
  }
}

/** The track header matrix as a display rotation: 0, 90, 180 or 270 degrees. */
internal fun rotationOf(trak: TrakBox): Int {
  val tkhd = trak.trackHeader
  return when {
    tkhd.isOrientation90 -> 90
    tkhd.isOrientation180 -> 180
    tkhd.isOrientation270 -> 270
    else -> 0
  }
}
